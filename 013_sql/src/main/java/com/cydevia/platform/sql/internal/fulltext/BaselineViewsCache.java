/*
 * Keeps, for each view name, a lazily created HistoryTable of URI revisions, shared through a
 * single instance. It answers which URIs a view held at a baseline revision. The "Revision" view
 * is excluded: lookups on it return empty or null, and updates to it are ignored.
 */
package com.cydevia.platform.sql.internal.fulltext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cache for the content of views in baselines
 * 
 */
public class BaselineViewsCache {

    @NotNull
    public static final BaselineViewsCache INSTANCE = new BaselineViewsCache();

    @NotNull
    private static final Set<String> OMITTED_VIEWS = Collections.singleton("Revision");

    /**
     * The map is keyed by view name; entries are added on first use and are never removed by the
     * code here.
     */
    @NotNull
    private final Map<String, HistoryTable> cache = new HashMap<String, HistoryTable>();

    private BaselineViewsCache() {
    }

    @NotNull
    private HistoryTable getTable(@NotNull String tableName) {
        // The whole lookup-then-create step locks the map, so two threads asking for the same new
        // view share one table rather than each creating its own.
        synchronized (cache) {
            HistoryTable table = cache.get(tableName);
            if (table == null) {
                table = new HistoryTable();
                cache.put(tableName, table);
            }
            return table;
        }
    }

    @NotNull
    public Set<String> getViewContent(long baseline, @NotNull String view) {
        // Entries come back from HistoryTable as "uri%revision" strings, one for each URI that
        // exists and is not deleted at the baseline.
        return OMITTED_VIEWS.contains(view) ? Collections.<String> emptySet() : getTable(view).getUris(baseline);
    }

    @Nullable
    public String getUriWithMaxRev(@NotNull String view, @NotNull String uri, long revision) {
        return OMITTED_VIEWS.contains(view) ? null : getTable(view).getUriWithMaxRev(uri, revision);
    }

    public void addRevision(@NotNull String view, @NotNull String uri, long revision, boolean delete) {
        if (!OMITTED_VIEWS.contains(view)) {
            getTable(view).addRevision(uri, revision, delete);
        }
    }
}
