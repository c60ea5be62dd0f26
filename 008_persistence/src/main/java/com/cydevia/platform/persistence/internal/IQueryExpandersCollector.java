/*
 * Rewrites a query for a named index before searching, and sorts the URIs found by the expanded
 * query; expandQuery may return null, while sortExpandedQueryResult never does.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.subterra.base.SubterraURI;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract interface IQueryExpandersCollector
{
    @Nullable
    public abstract String expandQuery(@NotNull String index, @Nullable String query);

    @NotNull
    public abstract List<SubterraURI> sortExpandedQueryResult(@NotNull String indexName, @NotNull List<SubterraURI> uris, @Nullable String sort);
}
