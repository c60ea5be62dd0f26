package com.cydevia.core.config;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * The configured users the server itself relies on.
 */
public interface IUserManagementConfiguration
{
    @NotNull
    String adminUser();

    /**
     * @return the repository account the server works as
     */
    @NotNull
    String systemUser();

    @NotNull
    String systemUserPassword();

    /**
     * @return the folder of the user account vault
     */
    @NotNull
    File userAccountVault();
}
