/*
 * Marker context; isIn reports whether the inherited isIn check, keyed by this class, finds it
 * active.
 */
package com.cydevia.platform.spi.cache;

import com.cydevia.core.util.threads.ThreadBasicContext;

import org.jetbrains.annotations.NotNull;

/**
 * This context disables dumping of threads.
 */
public class DoNotDumpThreadsContext extends ThreadBasicContext {

    @NotNull
    private static final Class CTX_ID = DoNotDumpThreadsContext.class;

    public static boolean isIn() {
        return isIn(CTX_ID);
    }

}
