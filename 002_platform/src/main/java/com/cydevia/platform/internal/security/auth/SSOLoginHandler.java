/*
 * Logs in a user from a SASL AuthorizeCallback and reports rejection as
 * AuthenticationFailedException.
 */
package com.cydevia.platform.internal.security.auth;

import com.cydevia.platform.security.AuthenticationFailedException;

import javax.security.sasl.AuthorizeCallback;

import org.jetbrains.annotations.NotNull;

public interface SSOLoginHandler
{
    void login(@NotNull AuthorizeCallback authCallback) throws AuthenticationFailedException;
}
