package com.cydevia.core.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Authentication settings.
 */
public interface ISecurityConfiguration
{
    /**
     * @return the authentication method, e.g. "TCSS"
     */
    @NotNull
    String authMethod();

    /**
     * @return true when users log in with the server's own user names and passwords
     */
    boolean isDefaultAuthMethod();

    /**
     * @return this application's id at the single sign-on service, null if not configured
     */
    @Nullable
    String appId();

    @NotNull
    ITcssoConfiguration tcsso();

    boolean canRunExecuteCommandJob();

    /**
     * @throws ConfigurationException if not configured
     */
    @NotNull
    String svnServePasswdFile();

    /**
     * @throws ConfigurationException if not configured
     */
    @NotNull
    String htpasswdFile();

    /**
     * @throws ConfigurationException if not configured
     */
    @NotNull
    String svnHttpPasswdFile();

    /**
     * Settings of the single sign-on service.
     */
    interface ITcssoConfiguration
    {
        /**
         * @throws ConfigurationException if not configured
         */
        @NotNull
        String serviceUrl();
    }
}
