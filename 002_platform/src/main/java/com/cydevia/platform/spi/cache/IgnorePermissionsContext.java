package com.cydevia.platform.spi.cache;

import com.cydevia.core.util.threads.ThreadBasicContext;

import org.jetbrains.annotations.NotNull;

/**
 * This context indicates that permissions should be ignored.
 */
public class IgnorePermissionsContext extends ThreadBasicContext {

    @NotNull
    private static final Class CTX_ID = IgnorePermissionsContext.class;

    /**
     * True while the current thread runs inside this context, so permission checks are skipped.
     */
    public static boolean isIn() {
        return isIn(CTX_ID);
    }

}
