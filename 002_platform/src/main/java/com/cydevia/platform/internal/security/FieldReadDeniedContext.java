package com.cydevia.platform.internal.security;

import com.cydevia.core.util.threads.ThreadBasicContext;

import org.jetbrains.annotations.NotNull;

/**
 * Thread context class which signal and check whether field read requests is denied for the thread.
 */
public class FieldReadDeniedContext extends ThreadBasicContext {

    @NotNull
    private static final Class CTX_ID = FieldReadDeniedContext.class;
    private static final String PROP_NAME = "com.cydevia.security.enablePerFieldSecurity";

    /**
     * @return true if current thread runs assuming the field read is not allowed
     */
    public static boolean isIn() {
        // When per-field security is switched off, this always returns false, whatever marker the
        // thread carries.
        return isPerFieldSecurityEnabled() ?  isIn(CTX_ID) : false;
    }

    public static boolean isPerFieldSecurityEnabled() {
        // The property defaults to true and is read on every call. Any value other than "true"
        // (case ignored) disables the check.
        return Boolean.valueOf(System.getProperty(PROP_NAME, Boolean.toString(true)));
    }
}
