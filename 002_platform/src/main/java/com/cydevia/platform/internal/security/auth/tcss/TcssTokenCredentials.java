/*
 * Contract for session-based credentials exposing the user name and session handle, plus
 * generateAppToken, which yields a token for a named remote application.
 */
package com.cydevia.platform.internal.security.auth.tcss;

import com.cydevia.platform.security.auth.TokenCredentials;

import org.jetbrains.annotations.NotNull;

public interface TcssTokenCredentials extends TokenCredentials {
    @NotNull
    String getUsername();

    @Override
    @NotNull
    String getToken();

    @NotNull
    String getSessionHandle();

    @NotNull
    String generateAppToken(@NotNull String remoteAppId);
}
