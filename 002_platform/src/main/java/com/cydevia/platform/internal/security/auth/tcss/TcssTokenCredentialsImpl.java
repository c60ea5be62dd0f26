/*
 * Holds a user name and a session handle and mints application tokens from them on demand. Nothing
 * is cached: each getToken or generateAppToken call opens a new SSOAppSession using the configured
 * app ID and service URL.
 */
package com.cydevia.platform.internal.security.auth.tcss;

import com.cydevia.core.config.Configuration;
import com.teamcenter.ss.SSOAppToken;
import com.teamcenter.ss.SSOException;
import com.teamcenter.ss.server.SSOAppSession;

import org.jetbrains.annotations.NotNull;

public class TcssTokenCredentialsImpl implements TcssTokenCredentials {

    private static final long serialVersionUID = 1L;

    @NotNull
    private final String username;

    @NotNull
    private final String sessionHandle;

    public TcssTokenCredentialsImpl(@NotNull String username, @NotNull String sessionHandle) {
        this.username = username;
        this.sessionHandle = sessionHandle;
    }

    @Override
    @NotNull
    public String getUsername() {
        return username;
    }

    @Override
    @NotNull
    public String getSessionHandle() {
        return sessionHandle;
    }

    @Override
    @NotNull
    public String getToken() {
        // The default token is one minted for this application's own ID.
        String tcSSOAppId = Configuration.getInstance().security().appId();
        return generateAppToken(tcSSOAppId);
    }

    @Override
    @NotNull
    public String generateAppToken(@NotNull String remoteAppId) {
        String tcSSOAppId = Configuration.getInstance().security().appId();
        String tcSSOServiceUrl = Configuration.getInstance().security().tcsso().serviceUrl();

        // The session always uses this application's own ID and the stored handle. remoteAppId is
        // passed only to the token request.
        SSOAppSession session = new SSOAppSession(tcSSOAppId, sessionHandle, tcSSOServiceUrl);
        SSOAppToken token;

        try {
            token = session.generateSSOAppToken(remoteAppId);
        } catch (SSOException ex) {
            // SSOException is checked, so it is rethrown unchecked to fit the interface's
            // signatures.
            throw new RuntimeException(ex);
        }
        // The string handed out is the token's SSO session key.
        return token.getSSOSessionKey();
    }
}
