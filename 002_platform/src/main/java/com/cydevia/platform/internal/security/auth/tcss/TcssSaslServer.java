package com.cydevia.platform.internal.security.auth.tcss;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * SASL server for the TCSS single sign-on: the client sends its user name and session handle in one
 * message, the session handle is validated at the single sign-on service, and the exchange completes.
 */
public final class TcssSaslServer implements SaslServer {

    @NotNull
    public static final String MECHANISM = "TCSS";

    /**
     * The client message: the signature "TCSS" and a NUL (what SaslServerHandshake recognises), then in
     * UTF-8 the user name, a NUL and the session handle.
     */
    private static final int SIGNATURE_LENGTH = 5;

    @NotNull
    private final CallbackHandler callbackHandler;

    @Nullable
    private String authorizationID;

    private boolean complete;

    private TcssSaslServer(@NotNull CallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    @Override
    @NotNull
    public String getMechanismName() {
        return MECHANISM;
    }

    /**
     * One message completes the exchange, so no challenge is returned. The user name goes to the
     * callback handler as the authentication ID and the session handle as the authorization ID, which
     * the login keeps as the user's TCSS credentials.
     */
    @Override
    @Nullable
    public byte[] evaluateResponse(@NotNull byte[] response) throws SaslException {
        String message = new String(response, SIGNATURE_LENGTH, response.length - SIGNATURE_LENGTH, StandardCharsets.UTF_8);
        int separator = message.indexOf('\0');
        if (separator <= 0 || separator == message.length() - 1) {
            throw new SaslException("Malformed TCSS message: expected a user name and a session handle"); //NON-NLS
        }
        String username = message.substring(0, separator);
        String sessionHandle = message.substring(separator + 1);

        try {
            // Asking the service for a token of this application validates the session handle; the
            // token itself is not needed.
            new TcssTokenCredentialsImpl(username, sessionHandle).getToken();
        } catch (RuntimeException ex) {
            throw new SaslException("TCSS session of user " + username + " was not validated", ex); //NON-NLS
        }

        try {
            // The callback handler makes the authorization decision and throws if it refuses.
            callbackHandler.handle(new Callback[] { new AuthorizeCallback(username, sessionHandle) });
        } catch (IOException | UnsupportedCallbackException ex) {
            throw new SaslException("TCSS authorization failed: " + ex.getMessage(), ex); //NON-NLS
        }

        authorizationID = sessionHandle;
        complete = true;
        return null;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    @Nullable
    public String getAuthorizationID() {
        return authorizationID;
    }

    /**
     * TCSS negotiates no security layer, so there is nothing to unwrap.
     */
    @Override
    @NotNull
    public byte[] unwrap(@NotNull byte[] incoming, int offset, int len) {
        throw new IllegalStateException("TCSS supports neither integrity nor privacy");
    }

    /**
     * TCSS negotiates no security layer, so there is nothing to wrap.
     */
    @Override
    @NotNull
    public byte[] wrap(@NotNull byte[] outgoing, int offset, int len) {
        throw new IllegalStateException("TCSS supports neither integrity nor privacy");
    }

    @Nullable
    @Override
    public Object getNegotiatedProperty(@NotNull String propName) {
        // No negotiated properties are exposed, so every name yields null.
        return null;
    }

    @Override
    public void dispose() {
        // Forget the session handle; the server holds nothing else.
        authorizationID = null;
    }

    /**
     * Returns a new server for every call, whatever mechanism, protocol, server name or properties
     * are passed in.
     */
    public static class TcssSaslServerFactory implements SaslServerFactory {

        @NotNull
        @Override
        public SaslServer createSaslServer(@NotNull String mechanism, @NotNull String protocol, @NotNull String serverName, @NotNull Map<String, ?> props,
                @NotNull CallbackHandler callbackHandler) {
            return new TcssSaslServer(callbackHandler);
        }

        @NotNull
        @Override
        public String[] getMechanismNames(@NotNull Map<String, ?> props) {
            return new String[] { TcssSaslServer.MECHANISM };
        }
    }
}
