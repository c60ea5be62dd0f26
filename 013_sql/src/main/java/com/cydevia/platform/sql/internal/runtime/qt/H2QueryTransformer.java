/*
 * Converts an H2-dialect SQL query into PostgreSQL text. A fixed chain of text rewrites is applied
 * first. When the configured H2 compatibility mode is on, the result is checked by running EXPLAIN
 * on the PostgreSQL database and repaired in a loop. That loop handles two errors: a FROM subquery
 * without an alias, which is fixed by re-planning the H2 text through
 * MissingAliasQueryTransformer, and a column missing from GROUP BY, which
 * MissingColumnInGroupByQueryTransformer fixes in the PostgreSQL text. Any change the loop makes
 * is logged as a warning.
 */
package com.cydevia.platform.sql.internal.runtime.qt;

import com.cydevia.core.config.Configuration;
import com.cydevia.platform.sql.internal.H2CompatibilityHelper;
import com.cydevia.platform.sql.internal.fulltext.FullTextBaselineContext;
import com.cydevia.platform.sql.internal.runtime.IDatabase;
import com.cydevia.platform.sql.internal.runtime.ITxAction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class H2QueryTransformer {
    @NotNull private static final Logger log = Logger.getLogger(H2QueryTransformer.class);
    @NotNull private final IDatabase pg;
    @NotNull private final MissingAliasQueryTransformer aliasQT;
    @NotNull private final MissingColumnInGroupByQueryTransformer groupByQT;

    public H2QueryTransformer(@NotNull IDatabase pg, @NotNull IDatabase h2) {
        this.pg = pg;
        aliasQT = new MissingAliasQueryTransformer(h2);
        groupByQT = new MissingColumnInGroupByQueryTransformer();
    }
    
    @NotNull
    public String transformH2Query(@NotNull String schema, @NotNull String h2SqlQuery) {
        String postgreSqlQuery = transformH2QueryStatic(h2SqlQuery);
        
        if (Configuration.getInstance().database().h2CompatibilityMode()) {
            String origPostgreSqlQuery = postgreSqlQuery;
            // At most 20 check-and-repair rounds. A rewrite that leaves the same error in place
            // repeats until this bound, and then the last text is returned as it is.
            for (int i=0; i<20; i++) {
                SQLException ex = gotcha(schema, postgreSqlQuery);
                if (ex == null) break;
                String state = ex.getSQLState();
                String exMessage = ex.getMessage();
                if ("42601".equals(state) && exMessage.contains("subquery in FROM must have an alias")) {
                    // The alias repair starts again from the original H2 text rather than from the
                    // current PostgreSQL text, then reapplies the static rewrites to the
                    // re-planned query.
                    String newH2SqlQuery = aliasQT.transform(h2SqlQuery);
                    postgreSqlQuery = transformH2QueryStatic(newH2SqlQuery);
                } else if ("42803".equals(state) && exMessage.contains("must appear in the GROUP BY clause")) {
                    postgreSqlQuery = groupByQT.transform(postgreSqlQuery, exMessage);
                } else {
                    // Any other SQL state or message cannot be repaired here, so the loop stops
                    // and the current text is returned despite the error.
                    break;
                }
            }
            // The comparison is against the text after the static rewrites, so only repairs made
            // by the loop trigger the warning.
            if (!origPostgreSqlQuery.equals(postgreSqlQuery)) {
                log.warn("The query " + h2SqlQuery + " is not compatible with the PostgreSQL database. " +
                        "The query was adjusted internally by Cydevia to " + postgreSqlQuery);
            }
        }
        return postgreSqlQuery;
    }

    @NotNull
    private String transformH2QueryStatic(@NotNull String h2SqlQuery) {
        String postgreSqlQuery =  H2CompatibilityHelper.replaceUserTableName(h2SqlQuery);
        postgreSqlQuery = H2CompatibilityHelper.replaceDoubleQuotes(postgreSqlQuery);
        if (FullTextBaselineContext.isIn() && !FullTextBaselineContext.isExpandQuery()) {
            postgreSqlQuery = H2CompatibilityHelper.turnOffQueryExpansion(postgreSqlQuery);
        }
        if (Configuration.getInstance().database().h2CompatibilityMode()) {
            postgreSqlQuery = H2CompatibilityHelper.replaceH2SpecificFunctions(postgreSqlQuery);
        }
        return postgreSqlQuery;
    }

    @Nullable
    private SQLException gotcha(@NotNull String schema, @NotNull String postgreSqlQuery) {
        return pg.doInTx(schema, false, postgreSqlQuery, new ITxAction<SQLException>() {
            @Override
            @Nullable
            public SQLException run(@NotNull Connection conn) throws Exception {
                // Only the EXPLAIN of the query is run, not the query itself. A SQLException it
                // raises is returned rather than thrown, and null means it succeeded.
                try (
                        PreparedStatement ps = conn.prepareStatement("explain (" + postgreSqlQuery + ")");
                        ResultSet rs = ps.executeQuery())
                {
                    return null;        // query is OK, no gotcha
                } catch (SQLException ex) {
                    return ex;          // query failed with the exception
                }
            }
        });
    }
}
