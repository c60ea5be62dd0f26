/*
 * Performs the server side of token login: login decodes the Base64 input, passes the bytes to an
 * Authenticator built around a callback handler, and returns the Subject that the handler fills
 * in. The handler collects the name, password and authorization ID from the callbacks. It may
 * auto-create the user, logs in through the security service login helper, may attach token
 * credentials, and then makes the subject read-only. Auto-creation is a per-instance switch that
 * has to be turned on before login is called.
 */
package com.cydevia.platform.security.auth;

import com.cydevia.core.config.Configuration;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.security.SecurityService;
import com.cydevia.platform.internal.security.auth.SaslRuntimeException;
import com.cydevia.platform.internal.security.auth.tcss.TcssTokenCredentialsImpl;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.spi.security.IAuthenticationSource;

import java.util.Base64;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;

import org.jetbrains.annotations.NotNull;

/**
 * This class handles the server-side logic of the token-based authentication mechanism
 */
public final class TokenLoginManager {

    /**
     * Set only by withAutocreate and never reset, so the instance auto-creates users for every
     * later login.
     */
    private boolean withAutocreate;

    /**
     * Enables autocreation of the user during login.
     */
    @NotNull
    public TokenLoginManager withAutocreate() {
        withAutocreate = true;
        return this;
    }

    @NotNull
    private UserAuthenticationProvider getUserAuthProvider() {
        // Looked up from the platform context on each call; the manager does not hold the service.
        return PlatformContext.getPlatform().lookupService(UserAuthenticationProvider.class);
    }

    @NotNull
    private IAuthenticationSource getAuthSource() {
        return PlatformContext.getPlatform().lookupService(IAuthenticationSource.class);
    }

    /**
     * Performs the token-based login logic
     *
     * @param encodedToken the token, base-64 encoded
     * @param source authentication source
     * @throws AuthenticationFailedException if the authentication fails
     */
    @NotNull
    public Subject login(@NotNull String encodedToken, @NotNull String source) throws AuthenticationFailedException {
        // The @NotNull annotations enforce nothing at runtime, so null values are rejected here
        // explicitly.
        if (encodedToken == null) {
            throw new IllegalArgumentException("token is null");
        }
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }

        // Input that is not valid Base64 makes the decoder throw IllegalArgumentException before
        // any authentication starts.
        byte[] encodedAuthHeader = Base64.getDecoder().decode(encodedToken);

        Subject subject = new Subject();

        Authenticator authproxy = Authenticator.create(getSubjectCallback(subject, source));

        // The returned bytes are discarded; the subject is filled in as a side effect, through the
        // callback handler, during authenticate.
        authproxy.authenticate(encodedAuthHeader);
        return subject;
    }

    @NotNull
    private CallbackHandler getSubjectCallback(@NotNull Subject subject, @NotNull String source) {
        return new CallbackHandler() {

            @Override
            public void handle(@SuppressWarnings("null") @NotNull Callback[] callbacks) {
                String name = null;
                String password = null;
                String token = null;
                for (@SuppressWarnings("null") @NotNull Callback callback : callbacks) {
                    if (callback instanceof NameCallback) {
                        name = ((NameCallback) callback).getName();
                    } else if (callback instanceof PasswordCallback) {
                        password = new String(((PasswordCallback) callback).getPassword());
                    } else if (callback instanceof AuthorizeCallback) {
                        token = ((AuthorizeCallback) callback).getAuthorizationID();
                    }
                }
                // All three values have to arrive in the same handle call; otherwise control falls
                // through to the IllegalStateException below.
                if (name != null && password != null && token != null) {
                    try {
                        if (withAutocreate) {
                            // Auto-creation runs before the login, so the user exists by the time
                            // the helper authenticates.
                            getUserAuthProvider().checkAndAutocreateUser(name);
                        }
                        SecurityService.LoginHelper authHelper = new SecurityService.LoginHelper(getAuthSource());
                        authHelper.loginImpl(subject, name, password, source);

                        if ("".equalsIgnoreCase(Configuration.getInstance().security().authMethod())) {
                            // Keeps the name and the raw authorization ID as private credentials,
                            // but only when the configured authentication method passes the
                            // comparison above.
                            subject.getPrivateCredentials().add(new TcssTokenCredentialsImpl(name, token));
                        }

                        // Sealed only after all principals and credentials are added, because a
                        // read-only Subject rejects further changes.
                        subject.setReadOnly();
                        return;
                    } catch (AuthenticationFailedException ex) {
                        // The overridden handle declares no checked exceptions, so the failure is
                        // wrapped to travel out through the authenticator.
                        throw new SaslRuntimeException(ex);
                    }
                }
                throw new IllegalStateException("Could not login user with username: " + name);
            }
        };
    }
}
