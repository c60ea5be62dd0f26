package com.cydevia.platform.security.auth;

import com.cydevia.platform.security.AuthenticationFailedException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UserAuthenticationProvider {

    /**
     * Ensuring a user to be created with auto-creation enabled
     * 
     * @param username username to create and check
     * @throws AuthenticationFailedException if the user cannot be ensured
     */
    public void checkAndAutocreateUser(@NotNull String username) throws AuthenticationFailedException;

    /**
     * Performing a login operation against an LDAP service
     * 
     * @param username username to authenticate
     * @param password password of the user
     * @param source authentication source
     * @throws AuthenticationFailedException if the authentication fails
     */
    public void ldapAuthenticate(@NotNull String username, @Nullable String password, @NotNull String source) throws AuthenticationFailedException;
}
