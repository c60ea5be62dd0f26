/*
 * Marker context; isIn delegates to the inherited check, using this class as the key.
 */
package com.cydevia.platform.spi.cache;

import com.cydevia.core.util.threads.ThreadBasicContext;

import org.jetbrains.annotations.NotNull;

public class ExpectInvalidContentContext extends ThreadBasicContext {

    @NotNull
    private static final Class CTX_ID = ExpectInvalidContentContext.class;

    public static boolean isIn() {
        return isIn(CTX_ID);
    }
}
