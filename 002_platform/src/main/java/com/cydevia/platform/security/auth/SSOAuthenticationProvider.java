package com.cydevia.platform.security.auth;

import com.cydevia.platform.security.IUserCredentials;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface SSOAuthenticationProvider {

    /**
     * Ensuring a user to be created to perform SSO login operations
     * 
     * @param ssoUsername username to create and check
     * @return credentials for the user successfully created or already exists
     */
    @NotNull
    public IUserCredentials ensureSSOUser(@NotNull String ssoUsername);

    /**
     * Remove previously created auto-created user for a single sign-on
     * 
     * @param ssoUsername A username to remove
     */
    public void removeSSOUser(@NotNull String ssoUsername);

    /**
     * Lists all existing auto-created user for a single sign-on
     * 
     * @return A set with SSO usernames
     */
    @NotNull
    public Set<String> getSSOUsers();
}
