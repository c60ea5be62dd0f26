package com.cydevia.platform.sql.internal.fulltext;

import com.cydevia.core.util.threads.ThreadValueContext;

import org.jetbrains.annotations.NotNull;

/**
 * Allows to set targetted baseline when query including {@code FULLTEXT} is executed. 
 * 
 */
public class FullTextBaselineContext extends ThreadValueContext<FullTextBaselineContext.FullTextBaselineParams> {

    /**
     * The class itself serves as the key of the per-thread context value.
     */
    @NotNull
    private static final Class<?> CTX_ID = FullTextBaselineContext.class;

    /**
     * Enter context. 
     * 
     * @param baselineSchema targetted baseline schema
     * @param expandQuery if true, query is expanded during historical fulltext query
     */
    public FullTextBaselineContext(@NotNull String baselineSchema, boolean expandQuery) {
        super(new FullTextBaselineParams(baselineSchema, expandQuery));
    }

    public static boolean isIn() {
        // True only while a FullTextBaselineContext is active on the current thread.
        return getContextValue(CTX_ID) != null;
    }

    public static long getBaselineRevision() {
        FullTextBaselineParams params = (FullTextBaselineParams) getContextValue(CTX_ID);
        // Strips the "CYDEVIA_B_" prefix by length and parses the rest, so "CYDEVIA_B_1234"
        // gives 1234. A non-numeric tail throws NumberFormatException. Outside a context it
        // returns 0, which searches treat as head.
        return params != null ? Long.parseLong(params.baselineSchema.substring("CYDEVIA_B_".length())) : 0L;
    }

    public static boolean isExpandQuery() {
        FullTextBaselineParams params = (FullTextBaselineParams) getContextValue(CTX_ID);
        return params != null && params.expandQuery;
    }

    public static final class FullTextBaselineParams {
        public final String baselineSchema;
        public final boolean expandQuery;

        public FullTextBaselineParams(@NotNull String baselineSchema, boolean expandQuery) {
            this.baselineSchema = baselineSchema;
            this.expandQuery = expandQuery;
        }
    }
}
