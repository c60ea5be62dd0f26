/*
 * Marker context whose isIn answers through the inherited isIn check, using this class as the key.
 */
package com.cydevia.platform.spi.cache;

import com.cydevia.core.util.threads.ThreadBasicContext;

import org.jetbrains.annotations.NotNull;

/**
 * This context disables searching in baselines.
 */
public class DoNotSearchInBaselineContext extends ThreadBasicContext {

    @NotNull
    private static final Class CTX_ID = DoNotSearchInBaselineContext.class;

    public static boolean isIn() {
        return isIn(CTX_ID);
    }
}
