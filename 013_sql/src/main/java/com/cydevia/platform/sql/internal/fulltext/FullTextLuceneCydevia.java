/*
 * Extends H2 fulltext with SQL aliases that map to static search methods returning a single-column
 * C_PK result set. A head search (baseline zero or below) asks the data service directly. A
 * historical search goes through the baseline query cache, then either the data service with
 * expansion or the object index. Its URIs are then kept only if they appear in the baseline view
 * content from BaselineViewsCache. The services and the query cache are resolved once, in the
 * static initializer. They are null when the platform was not initialized at class load.
 */
package com.cydevia.platform.sql.internal.fulltext;

import com.cydevia.core.config.Configuration;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.internal.Uris2PObjectsList;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.platform.sql.internal.def.DBDef;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.index.IObjectIndex;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.h2.fulltext.FullText;
import org.h2.tools.SimpleResultSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FullTextLuceneCydevia extends FullText {

    @NotNull
    private static final Logger log = Logger.getLogger(FullTextLuceneCydevia.class);

    public static final int MAX_CACHED_BASELINES = 10;

    public static final int MAX_CACHED_QUERIES_PER_BASELINE = 100;
    /**
     * The data service is used for head searches and for expanded baseline searches; the object
     * index is the fallback for historical searches.
     */
    private static IDataService dataService;

    private static IObjectIndex objectIndex;

    /**
     * Holds this thread's connection while an expanded baseline search runs. A nested historical
     * search on the same thread sees it set and skips expansion, which prevents recursion.
     * getConnection exposes the value, and it is null outside such a search.
     */
    @NotNull
    private static final ThreadLocal<Connection> preventHistoricalCycle = new ThreadLocal<Connection>();

    @Nullable
    public static Connection getConnection() {
        return preventHistoricalCycle.get();
    }

    @NotNull
    private static final BaselineViewsCache viewsCache = BaselineViewsCache.INSTANCE;

    private static BaselineQueriesCache queriesCache;

    static {
        if (PlatformContext.isInitialized()) {
            dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
            objectIndex = (IObjectIndex) PlatformContext.getPlatform().lookupService(IObjectIndex.class);
            queriesCache = new BaselineQueriesCache();
        } else {
            dataService = null;
            objectIndex = null;
            queriesCache = null;
        }
    }

    private FullTextLuceneCydevia() {
    }

    /**
     * Registers four aliases that point at this class's static methods. IF NOT EXISTS makes
     * repeated calls harmless, and the statement is closed even when a CREATE fails.
     */
    public static void init(@NotNull Connection conn) throws SQLException {
        Statement stat = conn.createStatement();
        try {
        stat.execute("CREATE ALIAS IF NOT EXISTS LUCENE_QUERY FOR \"" + FullTextLuceneCydevia.class.getName() + ".searchLucene\"");
        stat.execute("CREATE ALIAS IF NOT EXISTS LUCENE_QUERY_LIMITED FOR \"" + FullTextLuceneCydevia.class.getName() + ".searchLuceneLimited\"");
        stat.execute("CREATE ALIAS IF NOT EXISTS LUCENE_FULLTEXT_QUERY FOR \"" + FullTextLuceneCydevia.class.getName() + ".searchLucenePg\"");
        stat.execute("CREATE ALIAS IF NOT EXISTS LUCENE_FULLTEXT_QUERY_WITHOUT_EXPANSION FOR \"" + FullTextLuceneCydevia.class.getName() + ".searchLucenePgWithoutExpansion\"");
        } finally {
            stat.close();
        }
    }

    @NotNull
    public static ResultSet searchLucene(@NotNull Connection conn, @NotNull String index, @NotNull String query, @Nullable String sort)
            throws SQLException {
        // A limit of -1 means no limit, and a baseline of -1 means the baseline is taken from the
        // thread context.
        return searchLuceneLimited(conn, index, query, sort, -1);
    }

     /**
      * Searches in the baseline taken from the first schema of {@code schema}, with query expansion.
      * 
      * @return result resultset
      * @throws SQLException
      */
    @NotNull
    public static ResultSet searchLucenePg(@NotNull Connection conn, @NotNull String index, @NotNull String query, @Nullable String sort, int limit,
            @NotNull String schema) throws SQLException {
        // getBaseline gives -1 when the schema names no baseline, so the thread context then
        // decides.
        return searchLuceneLimitedImpl(conn, index, query, sort, limit, getBaseline(schema), true);
    }

     /**
      * Searches in the baseline taken from the first schema of {@code schema}, without query expansion.
      * 
      * @return result resultset
      * @throws SQLException
      */
    @NotNull
    public static ResultSet searchLucenePgWithoutExpansion(@NotNull Connection conn, @NotNull String index, @NotNull String query, @Nullable String sort,
            int limit, @NotNull String schema) throws SQLException {
        return searchLuceneLimitedImpl(conn, index, query, sort, limit, getBaseline(schema), false);
    }

     /**
      * Takes the number after the last underscore of the first schema. For example
      * "CYDEVIA_B_1234,public" gives 1234. Without a comma, an underscore or a numeric tail, it
      * returns -1, meaning no explicit baseline.
      */
     private static long getBaseline(@NotNull String schema) {
        if (schema.contains(",")) {
            String[] schemata = schema.split(",");
            String[] baselineParts = schemata[0].split("_");
            if (baselineParts.length > 1) {
                try {
                    return Long.parseLong(baselineParts[baselineParts.length - 1]);
                } catch (NumberFormatException e) {
                    log.debug("Invalid baseline revision number " + baselineParts[baselineParts.length - 1]
                            + " found. HEAD revision will be used.");
                }
            }
        }
        return -1L;
    }

    @NotNull
    public static ResultSet searchLuceneLimited(@NotNull Connection conn, @NotNull String index, @NotNull String query, @Nullable String sort, int limit,
            long baseline) throws SQLException {
        return searchLuceneLimitedImpl(conn, index, query, sort, limit, baseline, null);
    }

    @NotNull
    public static ResultSet searchLuceneLimitedImpl(@NotNull Connection conn, @NotNull String index, @NotNull String query, @Nullable String sort, int limit,
            long baseline, @Nullable Boolean expandQuery) throws SQLException {
        // On a columnlist connection no search is run. Only the empty result set with its column
        // definition is returned.
        if (conn.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
            return createResultSet();
        }

        // createResultSet applies a limit only when it is zero or more, so mapping 0 to -1 makes 0
        // mean unlimited rather than no rows.
        if (limit == 0) {
            limit = -1;
        }

        // Outside a FullTextBaselineContext the context yields 0, so -1 ends up as a head search.
        if (baseline == -1) {
            baseline = FullTextBaselineContext.getBaselineRevision();
        }

        Collection<String> result;
        if (baseline <= 0) {
            // Search on head revision in main schema

            Collection<SubterraURI> uris;
            try {
                // Any failure of the search is wrapped in an SQLException with SQL state
                // "FULLTEXT", keeping the original as its cause.
                uris = dataService.searchInstances(index, query, sort, limit).getUrisList();
            } catch (Exception e) {
                throw (SQLException) new SQLException("Error while searching fulltext", "FULLTEXT").initCause(e);
            }

            result = new ArrayList<String>(uris.size());
            for (SubterraURI uri : uris) {
                result.add(uri.toString());
            }
        } else {
            // Historical fulltext search

            result = new LinkedHashSet<String>(
                    searchLuceneHistorical(conn, index, query, sort, baseline, expandQuery != null ? expandQuery : FullTextBaselineContext.isExpandQuery()));

            // Keep only URIs present in the cached view content of the baseline
            if (!result.isEmpty()) {
                // For the "user" index with an internal PG database configured, the view content
                // is looked up under "t_user".
                if ("user".equalsIgnoreCase(index) && Configuration.getInstance().database().internalPG() != null) {
                    index = "t_user";
                }

                // View content holds "uri%revision" strings, so only search results in exactly
                // that form survive. The set is a fresh copy, so retainAll never alters the cached
                // list.
                result.retainAll(viewsCache.getViewContent(baseline, index));
            }
        }

        // The limit is applied after filtering, so a limit of 3 returns the first 3 surviving URIs
        // in search order.
        return createResultSet(result, limit);
    }

    @NotNull
    public static ResultSet searchLuceneLimited(@NotNull Connection conn, @NotNull String index, @NotNull String query, @Nullable String sort, int limit)
            throws SQLException {
        return searchLuceneLimited(conn, index, query, sort, limit, -1);
    }

    @NotNull
    private static List<String> searchLuceneHistorical(@NotNull Connection conn, @NotNull String index, @NotNull String text, @Nullable String sort, long baseline,
            boolean expandQuery) throws SQLException {
        // On a cache miss the search runs and its result is stored for later calls with the same
        // baseline, index, query, sort and expansion mode.
        String cacheText = (expandQuery ? "E:" : "N:") + text;
        // The "E:" or "N:" prefix keeps expanded and unexpanded results for the same text under
        // separate cache keys.
        List<String> result = queriesCache.getQueryResult(baseline, index, cacheText, sort);

        if (result == null) {
            // Empty results are cached too, so a repeat query with no hits is not searched again.
            // The list stored is the same instance returned here.
            result = searchLuceneHistoricalNC(conn, index, text, sort, baseline, expandQuery);

            queriesCache.putQueryResult(baseline, index, cacheText, sort, result);
        }

        return result;
    }

    @NotNull
    private static List<String> searchLuceneHistoricalNC(@NotNull Connection conn, @NotNull String index, @NotNull String text, @Nullable String sort, long baseline,
            boolean expandQuery) throws SQLException {
        try {
            Collection<SubterraURI> uris = null;
            // Expansion runs only when no expanded search is already active on this thread;
            // otherwise the object index is used.
            if (expandQuery && preventHistoricalCycle.get() == null) {
                try {
                    preventHistoricalCycle.set(conn);
                    // The search has no limit (-1) and the baseline is passed as its decimal
                    // string.
                    IPObjectList temp = dataService.searchInstancesInBaseline(index, text, sort, -1, String.valueOf(baseline));
                    uris = ((Uris2PObjectsList) ((PObjectList) temp).internalGetPObjects()).getUris();
                } finally {
                    // The thread-local is cleared in finally, so a failed search cannot leave the
                    // thread marked as inside a search.
                    preventHistoricalCycle.remove();
                }
            }

            if (uris == null) {
                // Reached when expansion is off, when the thread is already inside an expanded
                // search, or when the expanded search gave no URI collection.
                uris = objectIndex.searchIndex(index, text, sort, 0, -1, true);
            }

            List<String> result = new ArrayList<String>(uris.size());
            for (SubterraURI uri : uris) {
                result.add(uri.toString());
            }
            return result;
        } catch (Exception e) {
            throw (SQLException) new SQLException("Error while searching fulltext", "FULLTEXT").initCause(e);
        }
    }

    @NotNull
    private static SimpleResultSet createResultSet() {
        SimpleResultSet result = new SimpleResultSet();
        // The column type follows the URI converter: VARCHAR when string primary keys are used,
        // BIGINT otherwise.
        result.addColumn("C_PK", DBDef.INSTANCE.getUriConverter().useStringPKs() ? Types.VARCHAR : Types.BIGINT, 0, 0);
        return result;
    }

    @NotNull
    private static SimpleResultSet createResultSet(@NotNull Collection<String> uris, int limit) {
        SimpleResultSet result = createResultSet();
        int resultSize = 0;
        for (String uri : uris) {
            // With limit 2, rows are added while resultSize is 0 and 1. At resultSize 2 the test 3
            // > 2 stops the loop.
            if (limit >= 0 && resultSize + 1 > limit) {
                break;
            }

            result.addRow(DBDef.INSTANCE.getUriConverter().uriToValue(SubterraURI.fromString(uri), false, false));
            resultSize++;
        }
        return result;
    }
}
