/*
 * Re-derives an H2 query from the H2 engine's own plan. Inside a transaction on the H2 database
 * under schema CYDEVIA, with an H2CompatibilityContext open, the query is prepared on the
 * connection's H2 Session and its plan SQL is taken. Block comments are then stripped from that
 * text. H2QueryTransformer uses the result as new H2 input when PostgreSQL reports a FROM subquery
 * without an alias.
 */
package com.cydevia.platform.sql.internal.runtime.qt;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.sql.internal.H2CompatibilityContext;
import com.cydevia.platform.sql.internal.runtime.IDatabase;
import com.cydevia.platform.sql.internal.runtime.ITxAction;
import com.cydevia.platform.sql.internal.runtime.InternalH2DB;

import java.sql.Connection;

import org.h2.engine.Session;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MissingAliasQueryTransformer {
    @NotNull private static final String COMMENT_BEGIN = "/*";
    @NotNull private static final String COMMENT_END = "*/";
    @NotNull private final IDatabase h2;

    public MissingAliasQueryTransformer(@NotNull IDatabase h2) {
        this.h2 = h2;
    }

    @NotNull
    public String transform(@NotNull String h2Query) {
        return ObjectUtils.notNull(h2.doInTx("CYDEVIA", false, h2Query, new ITxAction<String>() {
            @Override
            @Nullable
            public String run(@NotNull Connection conn) throws Exception {
                // The context is closed when the try block ends, including when preparing fails.
                try (H2CompatibilityContext context = new H2CompatibilityContext()) {
                    Session session = ObjectUtils.notNull(InternalH2DB.getSession(conn));
                    return removeComments(session.prepare(h2Query).getPlanSQL());
                }
            }
        }));
    }

    @NotNull
    private String removeComments(@NotNull String h2Query) {
        int start = h2Query.indexOf(COMMENT_BEGIN);
        if (start >= 0) {
            int end = h2Query.indexOf(COMMENT_END, start + COMMENT_BEGIN.length());
            if (end >= 0) {
                h2Query = removeComments(h2Query.substring(0, start) + h2Query.substring(end + COMMENT_END.length()));
            }
        }
        return h2Query;
    }
}
