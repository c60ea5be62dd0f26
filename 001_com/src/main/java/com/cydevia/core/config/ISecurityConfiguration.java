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

    /**
     * The directory that checks the users' passwords when the authentication method is not the default one.
     */
    @NotNull
    ILdapConfiguration ldap();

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

    /**
     * Settings of the LDAP directory: a user is found by a search (bound as {@link #bindDn()}, or anonymously
     * without one), then its entry is bound with the user's password.
     */
    interface ILdapConfiguration
    {
        /**
         * @return e.g. "ldap://host:389"
         * @throws ConfigurationException if not configured
         */
        @NotNull
        String url();

        /**
         * @return the entry below which users are searched
         * @throws ConfigurationException if not configured
         */
        @NotNull
        String searchBase();

        /**
         * @return the search filter, {0} standing for the user name; "(uid={0})" by default
         */
        @NotNull
        String searchFilter();

        /**
         * @return the entry the search binds as, null to search anonymously
         */
        @Nullable
        String bindDn();

        @Nullable
        String bindPassword();

        /**
         * @return true when a user unknown to the server is created at its first login; false by default
         */
        boolean autocreate();
    }
}
