package com.cydevia.platform.security.auth;

import com.cydevia.platform.internal.security.auth.SaslServerAuthenticator;
import com.cydevia.platform.security.AuthenticationFailedException;

import javax.security.auth.callback.CallbackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for the server side of authentication mechanisms
 */
public interface Authenticator {

    /**
     * Authenticates the given token
     * 
     * @param token the authentication data
     * @throws AuthenticationFailedException if the authentication fails
     */
    @Nullable
    public byte[] authenticate(@Nullable byte[] token) throws AuthenticationFailedException;

	@NotNull
	static Authenticator create(@NotNull CallbackHandler callbackHandler) {
		return new SaslServerAuthenticator(callbackHandler);
	}
}
