/*
 * Runs a configured chain of query expanders over query strings and over sorted results. The
 * setter unwraps contributions into an ordered list. expandQuery first substitutes the current
 * user id for a placeholder, then passes the query through each expander in turn as the system
 * user. sortExpandedQueryResult passes the URI list through each expander's sort, and every
 * expander call is bracketed by TxLogger began and ended entries.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.persistence.spi.IQueryExpander;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.SubterraURI;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is only here to delegate calls to queryExpanders set by
 * {@link #setQueryExpanderContributions(List)} setter.
 * @see QueryExpanderContribution
 */
public class QueryExpandersCollector implements IQueryExpandersCollector {

    /**
     * Null until the setter runs; until then both public methods skip the expanders and return
     * their input, after placeholder substitution for queries.
     */
    private List<IQueryExpander> queryExpanders;

    /**
     * Replaces the whole list; the order of the contributions is the order in which the expanders
     * run.
     */
    public void setQueryExpanderContributions(List queryExpanderContributions) {
        queryExpanders = new ArrayList<IQueryExpander>(queryExpanderContributions.size());
        for (Iterator iter = queryExpanderContributions.iterator(); iter.hasNext();) {
            QueryExpanderContribution contrib = (QueryExpanderContribution) iter.next();
            queryExpanders.add(contrib.getQueryExpander());
        }
    }

    @Override
    @Nullable
    public String expandQuery(@NotNull final String index, @Nullable String query) {
        // Looked up from the platform context on every call.
        ISecurityService securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);
        if (null != query) {
            // \Q..\E makes the placeholder literal, and quoteReplacement stops a $ or \ in the
            // user id from being read as a group reference. This runs outside doAsSystemUser, so
            // the id is read in the caller's own context.
            query = query.replaceAll("\\Q$[user.id]\\E", Matcher.quoteReplacement(securityService.getCurrentUser()));
        }

        if (queryExpanders != null) {

            // Allow expanders to do whatever they need in non restricted environment
            final String finalQuery = query;
            // Each expander receives the previous one's output, so order matters: with expanders
            // E1 then E2 the result is E2(E1(q)).
            query = securityService.doAsSystemUser(new PrivilegedAction<String>() {

                @Override
                public String run() {
                    String expandedQuery = finalQuery;
                    for (IQueryExpander expander : queryExpanders) {
                        expandedQuery = expandQueryImpl(expander, index, expandedQuery);
                    }
                    return expandedQuery;
                }
            });
        }
        return query;
    }

    @NotNull
    private String expandQueryImpl(@NotNull IQueryExpander expander, @NotNull String index, @Nullable String query) {
        String name = TxLogger.contributionName(expander, IQueryExpander.class);

        try {
            TxLogger.began(name, "expand");
            return expander.expandQuery(index, query);
        } finally {
            TxLogger.ended(name, "expand");
        }
    }

    @Override
    @NotNull
    public List<SubterraURI> sortExpandedQueryResult(@NotNull String indexName, @NotNull List<SubterraURI> uris,
            @Nullable String sort) {
        // Chained like expansion, with each sortResult receiving the previous list, but run in the
        // caller's security context rather than as the system user.
        if (queryExpanders != null) {
            for (IQueryExpander expander : queryExpanders) {
                String name = TxLogger.contributionName(expander, IQueryExpander.class);
                try {
                    TxLogger.began(name, "sort");
                    uris = expander.sortResult(indexName, uris, sort);
                } finally {
                    TxLogger.ended(name, "sort");
                }
            }
        }
        return uris;
    }
}
