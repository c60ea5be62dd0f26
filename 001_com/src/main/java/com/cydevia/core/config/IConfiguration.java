package com.cydevia.core.config;

import java.io.File;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 * The server's configuration as the licensing and repository code reads it.
 */
public interface IConfiguration
{
    /**
     * @return the URL under which users reach this server
     */
    @NotNull
    URL getBaseURL();

    @NotNull
    File getLicenseDir();

    @NotNull
    File getWorkspaceDir();

    @NotNull
    ServerType getServerType();

    boolean isWindows();

    /**
     * @return the root URL of the repository
     */
    @NotNull
    String repo();

    @NotNull
    IUserManagementConfiguration userManagement();
}
