package com.cydevia.core.config;

import org.jetbrains.annotations.NotNull;

/**
 * Settings of the repository's access files.
 */
public interface IRepositoryConfiguration
{
    @NotNull
    String passwdFileEncoding();

    @NotNull
    String accessFileEncoding();
}
