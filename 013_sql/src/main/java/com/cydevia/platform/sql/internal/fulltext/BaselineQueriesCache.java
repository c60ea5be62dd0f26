/*
 * Caches the result lists of baseline fulltext queries in a cache obtained by name through
 * CacheHelper. Each entry is keyed by the baseline, index, query and sort joined into one string.
 */
package com.cydevia.platform.sql.internal.fulltext;

import com.cydevia.platform.internal.cache.CacheHelper;

import java.util.List;

import net.sf.ehcache.Cache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaselineQueriesCache {
    @NotNull
    private static final String CACHE_NAME = "bq";

    @NotNull
    private final Cache queriesCache;

    public BaselineQueriesCache() {
        this.queriesCache = CacheHelper.getOrCreateCache(CACHE_NAME);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public List<String> getQueryResult(long baseline, @NotNull String index, @NotNull String query, @Nullable String sort) {
        // The key is built by plain string concatenation, so a null sort becomes the text "null".
        // A null return is a miss, and the caller then runs the search and stores its result.
        return (List<String>) CacheHelper.get(queriesCache, baseline + index + query + sort);
    }

    public void putQueryResult(long baseline, @NotNull String index, @NotNull String query, @Nullable String sort, @NotNull List<String> result) {
        CacheHelper.put(queriesCache, baseline + index + query + sort, result);
    }
}
