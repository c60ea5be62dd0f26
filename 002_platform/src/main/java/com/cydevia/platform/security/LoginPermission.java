package com.cydevia.platform.security;

import org.jetbrains.annotations.NotNull;

/**
 * A single fixed permission. Any other name is rejected, so every instance is named
 * "com.cydevia.security.login".
 */
public class LoginPermission extends Permission {

    @NotNull
    private static final String PERM_LOGIN = "com.cydevia.security.login";

    public LoginPermission(@NotNull String name) {
        super(name);
        if (!PERM_LOGIN.equals(name)) {
            throw new IllegalArgumentException("Unknown permission: " + name);
        }
    }

    public LoginPermission() {
        super(PERM_LOGIN);
    }
}
