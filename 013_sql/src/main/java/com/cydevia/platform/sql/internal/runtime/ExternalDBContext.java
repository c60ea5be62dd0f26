/*
 * Context marker used in try-with-resources blocks around external-database work; isIn asks
 * ThreadBasicContext about this class as key.
 */
package com.cydevia.platform.sql.internal.runtime;

import com.cydevia.core.util.threads.ThreadBasicContext;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("rawtypes")
public class ExternalDBContext extends ThreadBasicContext {
    @NotNull
    private static final Class CTX_ID = ExternalDBContext.class;

    public static boolean isIn() {
        return ThreadBasicContext.isIn(CTX_ID);
    }

}
