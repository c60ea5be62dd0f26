/*
 * Thread context marker whose isIn asks ThreadBasicContext.isIn, with this class as the key.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.core.util.threads.ThreadBasicContext;

import org.jetbrains.annotations.NotNull;

public class SortingFunctionContext extends ThreadBasicContext {

    @NotNull
    private static final Class CTX_ID = SortingFunctionContext.class;

    public static boolean isIn() {
        return isIn(CTX_ID);
    }

}
