/*
 * Marker context; isIn delegates to the inherited check, keyed by this class.
 */
package com.cydevia.platform.spi.cache;

import com.cydevia.core.util.threads.ThreadBasicContext;

import org.jetbrains.annotations.NotNull;

public class ReadOnlyTransactionContext extends ThreadBasicContext {

    @NotNull
    private static final Class CTX_ID = ReadOnlyTransactionContext.class;

    public static boolean isIn() {
        return isIn(CTX_ID);
    }

}
