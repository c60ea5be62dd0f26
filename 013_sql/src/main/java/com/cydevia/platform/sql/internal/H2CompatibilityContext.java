package com.cydevia.platform.sql.internal;

import com.cydevia.core.util.threads.ThreadBasicContext;

import org.jetbrains.annotations.NotNull;

/**
 * This serves as a marker that we're in a code section, in which SQL is to be compatible with
 * H2 (default storage) instead of, for example, Postgres.
 */
public class H2CompatibilityContext extends ThreadBasicContext{

    /**
     * The class itself serves as the key passed to isIn.
     */
    @NotNull
    private static final Class CTX_ID = H2CompatibilityContext.class;

    public static boolean isIn() {
        return isIn(CTX_ID);
    }
}
