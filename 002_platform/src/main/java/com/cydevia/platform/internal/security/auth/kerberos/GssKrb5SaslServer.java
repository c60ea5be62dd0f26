/*
 * Server side of a SASL exchange that hands each client token to a GSS acceptor context. The
 * context is built from SPNEGO accept-only credentials of the default acceptor principal. Callers
 * pass tokens to evaluateResponse round by round until isComplete reports the context established.
 * Each round passes the peer name and the encoded reply token to the callback handler. Only after
 * establishment do wrap and unwrap protect data. The nested factory builds one instance per call.
 */
package com.cydevia.platform.internal.security.auth.kerberos;

import com.cydevia.core.util.Base64;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GssKrb5SaslServer implements SaslServer {

    @NotNull
    public static final String MECHANISM = "SPNEGO";

    @NotNull
    private final GSSContext secureContext;

    @NotNull
    private final CallbackHandler callbackHandler;

    @Nullable
    private String authorizationID;

    private GssKrb5SaslServer(@NotNull CallbackHandler callbackHandler) throws SaslException {
        this.callbackHandler = callbackHandler;

        try {
            GSSManager manager = GSSManager.getInstance();
            // SPNEGO mechanism OID, acceptor-only credentials
            GSSCredential credentials = manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
                    new Oid("1.3.6.1.5.5.2"), GSSCredential.ACCEPT_ONLY);
            // An acceptor context built from credentials alone learns who the initiator is from
            // the tokens it accepts.
            secureContext = manager.createContext(credentials);
        } catch (GSSException ex) {
            throw new SaslException("Failure to initialize security context", ex); //NON-NLS
        }
    }

    @Override
    @NotNull
    public String getMechanismName() {
        return MECHANISM;
    }

    @Override
    @Nullable
    public byte[] evaluateResponse(@NotNull byte[] response) throws SaslException {
        try {
            // Establishment may take several rounds. A null return means nothing to send this
            // round.
            byte[] outToken = secureContext.acceptSecContext(response, 0, response.length);

            // The initiator's name becomes the authentication ID handed to the callback.
            String peer = secureContext.getSrcName().toString();

            // The GSS layer returns no token where it has nothing to send back to the client.
            authorizationID = outToken != null ? Base64.encodeBytes(outToken, 0, outToken.length) : "";
            // The handler sees the peer as authentication ID and the Base64 text of the reply
            // token (empty when none) as authorization ID. getAuthorizationID later returns that
            // same text.
            AuthorizeCallback authorizeCallback = new AuthorizeCallback(peer, authorizationID);
            callbackHandler.handle(new Callback[] { authorizeCallback });

            // The raw token goes back to the SASL caller, including null when the GSS layer
            // produced nothing.
            return outToken;
        } catch (IOException | UnsupportedCallbackException | GSSException ex) {
            String message = ex.getMessage();
            // All three failure kinds surface as one SaslException that carries the cause and its
            // message.
            throw new SaslException("GSS accept context failed: " + message, ex); //NON-NLS
        }
    }

    @Override
    public boolean isComplete() {
        return secureContext.isEstablished();
    }

    @Override
    @Nullable
    public String getAuthorizationID() {
        return authorizationID;
    }

    @Override
    @NotNull
    public byte[] unwrap(@NotNull byte[] incoming, int offset, int len) throws SaslException {
        // Before establishment this throws IllegalStateException, not SaslException.
        if (!secureContext.isEstablished()) {
            throw new IllegalStateException("GSS secure context is not established yet");
        }
        try {
            // MessageProp(0, false) asks for the default quality of protection with privacy not
            // requested.
            return secureContext.unwrap(incoming, offset, len, new MessageProp(0, false));
        } catch (GSSException ex) {
            throw new SaslException("Problem performing GSS unwrap", ex);
        }
    }

    @Override
    @NotNull
    public byte[] wrap(@NotNull byte[] outgoing, int offset, int len) throws SaslException {
        if (!secureContext.isEstablished()) {
            throw new IllegalStateException("GSS secure context is not established yet");
        }

        try {
            return secureContext.wrap(outgoing, offset, len, new MessageProp(0, false));
        } catch (GSSException ex) {
            throw new SaslException("Problem performing GSS wrap", ex);
        }
    }

    @Nullable
    @Override
    public Object getNegotiatedProperty(@NotNull String propName) {
        // No negotiated property is exposed, whatever name is asked for.
        return null;
    }

    @Override
    public void dispose() throws SaslException {
        try {
            secureContext.dispose();
        } catch (GSSException ex) {
            throw new SaslException("Problem disposing GSS context", ex);
        }
    }

    public static class GssKrb5SaslServerFactory implements SaslServerFactory {

        @NotNull
        @Override
        public SaslServer createSaslServer(@NotNull String mechanism, @NotNull String protocol, @NotNull String serverName, @NotNull Map<String, ?> props,
                @NotNull CallbackHandler callbackHandler) throws SaslException {
            // The mechanism, protocol, server name and props are ignored. Each call gets a fresh
            // server with its own new GSS context.
            return new GssKrb5SaslServer(callbackHandler);
        }

        @NotNull
        @Override
        public String[] getMechanismNames(@NotNull Map<String, ?> props) {
            return new String[] { GssKrb5SaslServer.MECHANISM };
        }
    }
}
