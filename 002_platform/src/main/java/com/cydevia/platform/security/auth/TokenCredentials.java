package com.cydevia.platform.security.auth;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * This interface represents a credentials used to login with the user's token
 */
public interface TokenCredentials extends Serializable {
    @NotNull
    String getToken();
}
