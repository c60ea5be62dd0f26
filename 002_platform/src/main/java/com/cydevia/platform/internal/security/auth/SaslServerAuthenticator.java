/*
 * Drives a server-side SASL exchange one client message at a time through a three-state machine.
 * In HANDSHAKE it performs a JAAS login under the configured application id. It then reads the
 * client's mechanism from the message bytes via SaslServerHandshake and, if that mechanism is
 * configured, creates a SaslServer as the logged-in subject and moves to AUTHENTICATE. The same
 * message and every later token go to evaluateResponse until the SaslServer reports completion and
 * the state becomes COMPLETE. Authorization callbacks go to the SSO login handler, and each
 * failure resets the state to HANDSHAKE so the next call starts over.
 */
package com.cydevia.platform.internal.security.auth;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.platform.internal.security.auth.tcss.TcssLoginConfig;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.auth.Authenticator;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SaslServerAuthenticator implements Authenticator {

    @NotNull
    private static final Logger log = Logger.getLogger(SaslServerAuthenticator.class);
    @NotNull
    private static final String APP_ID = Configuration.getInstance().security().appId();
    @NotNull
    private final Set<String> enabledMechanisms;
    /**
     * Selects how authenticate treats the next token, and every failure path sets it back to
     * HANDSHAKE.
     */
    @NotNull
    private SaslState saslState;
    /**
     * Set by each handshake's login; getSubject depends on it, so createSaslServer and
     * handleAuthenticate work only after a handshake.
     */
    @Nullable
    private LoginContext loginContext;
    /**
     * Null until the first successful handshake; once it reports complete, authenticate returns
     * null without touching the state.
     */
    private SaslServer saslServer;
    /**
     * Receives each AuthorizeCallback, and its failures abort the exchange; setSSOLoginHandler can
     * replace it.
     */
    @NotNull
    private SSOLoginHandler ssoLoginHandler;

    static {
        // Runs once when the class loads, so CydeviaSaslProvider.initialize has run before any
        // createSaslServer call.
        CydeviaSaslProvider.initialize();
    }

    /**
     * The mechanism set is read from configuration once here, so this instance keeps the value it
     * saw at construction.
     */
    public SaslServerAuthenticator(@NotNull CallbackHandler callbackHandler) {
        this.saslState = SaslState.HANDSHAKE;
        SaslServerConfig saslServerConfig = new SaslServerConfig();
        this.enabledMechanisms = saslServerConfig.getEnabledMechanisms();
        this.ssoLoginHandler = new SSOLoginHandlerImpl(callbackHandler);
    }

    /**
     * Creates the server inside Subject.doAs so the mechanism runs with the logged-in subject,
     * using protocol "cydevia", server name "localhost" and no properties. A SaslException from
     * run arrives wrapped in PrivilegedActionException and is rethrown with the original as cause.
     */
    @NotNull
    private SaslServer createSaslServer(@NotNull final String clientMechanism) throws SaslException {
        try {
            return Subject.doAs(getSubject(), new PrivilegedExceptionAction<SaslServer>() {
                @Override
                public SaslServer run() throws SaslException {
                    return Sasl.createSaslServer(clientMechanism, "cydevia", "localhost", new HashMap<>(), new SaslServerAuthenticator.SaslServerCallbackHandler());
                }
            });
        } catch (PrivilegedActionException ex) {
            throw new SaslException("Cydevia Server failed to create a SaslServer for authentication", ex.getCause());
        }
    }

    @Override
    @Nullable
    public byte[] authenticate(@Nullable final byte[] responseData) throws AuthenticationFailedException {
        // Once the server is complete, further tokens are ignored and null is returned.
        if (saslServer != null && saslServer.isComplete()) {
            return null;
        }

        try {
            // At most two passes happen: a HANDSHAKE pass either throws or switches to
            // AUTHENTICATE, and the AUTHENTICATE branch returns, so the first client message
            // serves both for mechanism detection and for the first evaluateResponse.
            while (!isComplete()) {
                switch (saslState) {
                    case HANDSHAKE:
                        handleHandshake(responseData);
                        break;
                    case AUTHENTICATE:
                        return handleAuthenticate(responseData);
                    default:
                        break;
                }
            }
        } catch (SaslRuntimeException ex) {
            setSaslState(SaslState.HANDSHAKE);
            String causes = ExceptionUtils.getCausesString(ex);
            Throwable throwable = ExceptionUtils.findException(ex, AuthenticationFailedException.class);
            log.info("Authentication failed, cause: " + causes);
            if (throwable instanceof AuthenticationFailedException) {
                throw (AuthenticationFailedException)throwable;
            }
            AuthenticationFailedException authEx = new AuthenticationFailedException("Unexpected failure during authentication: " + causes);
            authEx.initCause(ex);
            throw authEx;
        } catch (RuntimeException ex) {
            setSaslState(SaslState.HANDSHAKE);
            throw ex;
        } catch (SaslException ex) {
            setSaslState(SaslState.HANDSHAKE);
            String causes = ExceptionUtils.getCausesString(ex);
            log.info("Authentication failed, cause: " + causes);
            AuthenticationFailedException authEx = new AuthenticationFailedException("Unexpected failure during authentication: " + causes);
            authEx.initCause(ex);
            throw authEx;
        }

        return null;
    }

    /**
     * PrivilegedAction.run cannot throw checked exceptions, so a SaslException is wrapped in
     * SaslRuntimeException for authenticate to unwrap. The returned bytes go back to the client;
     * the state becomes COMPLETE only when the SaslServer says so and otherwise stays AUTHENTICATE
     * for the next token.
     */
    @Nullable
    private byte[] handleAuthenticate(@Nullable final byte[] responseData) throws SaslRuntimeException {
        return Subject.doAs(getSubject(), new PrivilegedAction<byte[]>() {
            @Override
            public byte[] run() {
                try {
                    log.info("Authentication started");

                    byte[] response = saslServer.evaluateResponse(responseData);
                    if (saslServer.isComplete()) {
                        SaslServerAuthenticator.this.setSaslState(SaslState.COMPLETE);
                        log.info("Authentication completed");
                    }

                    return response;
                } catch (SaslException ex) {
                    throw new SaslRuntimeException(ex);
                }
            }
        });
    }

    @NotNull
    private LoginContext login() throws SaslException {
        // The JAAS Configuration is process-wide and is swapped in and restored around the login,
        // so logins are serialized on the class lock to keep concurrent calls from seeing each
        // other's setting.
        synchronized (SaslServerAuthenticator.class) {
            javax.security.auth.login.Configuration oldConfiguration = this.initializeDefaultLoginConfiguration();

            LoginContext result;
            try {
                log.info(String.format("Using login context: %s", APP_ID));
                // The entry named APP_ID is looked up in whichever configuration is active now; a
                // LoginException becomes a SaslException.
                LoginContext loginContext = new LoginContext(APP_ID);
                loginContext.login();
                log.info("Login context successfully received");
                result = loginContext;
            } catch (LoginException ex) {
                throw new SaslException("Could not initiate login", ex);
            } finally {
                // The previous configuration is put back even when login fails; if
                // getConfiguration returned null, nothing is restored.
                if (oldConfiguration != null) {
                    javax.security.auth.login.Configuration.setConfiguration(oldConfiguration);
                }
            }

            return result;
        }
    }

    /**
     * Returns the configuration active before the call so login can restore it. Only the auth
     * method "TCSS", in any letter case, installs TcssLoginConfig; other methods leave the global
     * configuration as it was.
     */
    @Nullable
    private javax.security.auth.login.Configuration initializeDefaultLoginConfiguration() {
        javax.security.auth.login.Configuration oldConfiguration = javax.security.auth.login.Configuration.getConfiguration();
        if ("TCSS".equalsIgnoreCase(Configuration.getInstance().security().authMethod())) {
            javax.security.auth.login.Configuration.setConfiguration(new TcssLoginConfig());
        }

        return oldConfiguration;
    }

    /**
     * Returns the subject of the most recent login, and throws IllegalStateException if no
     * handshake has logged in yet.
     */
    @NotNull
    private Subject getSubject() {
        LoginContext loginContext = this.loginContext;
        if (loginContext == null) {
            throw new IllegalStateException("getSubject() can be called after authenticate()");
        } else {
            return loginContext.getSubject();
        }
    }

    /**
     * Logs in anew on every handshake, so a handshake after a reset obtains fresh credentials. An
     * unrecognised message yields null, which the configured set does not contain, so it fails as
     * unsupported.
     */
    private void handleHandshake(@Nullable final byte[] response) throws SaslException {
        log.info("Authentication handshake");
        this.loginContext = this.login();
        SaslServerHandshake handshake = new SaslServerHandshake();
        String clientMechanism = handshake.handshake(response);
        if (!this.enabledMechanisms.contains(clientMechanism)) {
            log.warn(String.format("Authentication mechanism '%s' requested by client is not supported", clientMechanism));
            throw new SaslException("Unsupported authentication mechanism " + clientMechanism);
        } else {
            log.info(String.format("Using authentication mechanism '%s' provided by client", clientMechanism));
            if (clientMechanism != null) {
                this.saslServer = this.createSaslServer(clientMechanism);
                this.setSaslState(SaslState.AUTHENTICATE);
            }
        }
    }

    private void setSaslState(@NotNull SaslState saslState) {
        this.saslState = saslState;
    }

    public boolean isComplete() {
        if (this.saslState == SaslState.COMPLETE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Also affects an exchange already under way, because the callback handler reads this field at
     * each callback.
     */
    public void setSSOLoginHandler(@NotNull SSOLoginHandler ssoLoginHandler) {
        this.ssoLoginHandler = ssoLoginHandler;
    }

    /**
     * Given to each SaslServer; only AuthorizeCallback is acted on and other callback types are
     * skipped.
     */
    private final class SaslServerCallbackHandler implements CallbackHandler {
        private SaslServerCallbackHandler() {
        }

        @Override
        public void handle(Callback[] callbacks) throws SaslException {
            Callback[] allCallbacks = callbacks;
            int length = callbacks.length;

            for(int i = 0; i < length; ++i) {
                Callback callback = allCallbacks[i];
                if (callback instanceof AuthorizeCallback) {
                    AuthorizeCallback authCallback = (AuthorizeCallback)callback;
                    String username = authCallback.getAuthenticationID();

                    try {
                        // Wrapping lets the failure cross the SaslServer's call stack;
                        // authenticate finds the original in the cause chain and rethrows it.
                        SaslServerAuthenticator.this.ssoLoginHandler.login(authCallback);
                    } catch (AuthenticationFailedException ex) {
                        throw new SaslRuntimeException(ex);
                    }

                    SaslServerAuthenticator.log.info(String.format("User '%s' successfully authorized", username));
                }
            }
        }
    }

    /**
     * HANDSHAKE waits for a first message, AUTHENTICATE passes tokens to the SaslServer, and
     * COMPLETE means the exchange is done.
     */
    private static enum SaslState {
        HANDSHAKE,
        AUTHENTICATE,
        COMPLETE;

        private SaslState() {
        }
    }
}
