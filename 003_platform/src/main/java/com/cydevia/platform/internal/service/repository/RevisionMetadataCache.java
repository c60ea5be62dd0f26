/*
 * Keeps revision metadata in one ehcache Cache per repository, whose name is PREFIX plus the
 * repository name and which is obtained through CacheHelper together with the template cache name.
 * Each cache entry is keyed by a revision name and holds a map from that revision's
 * IRevisionMetaData to a collection of its location changes, where a null collection means the
 * changes are not yet known. putChanges merges new location changes into the stored entry, and
 * getChanges reads a range of revisions and can narrow it to given locations. dispose drops every
 * cache carrying the prefix and the template.
 */
package com.cydevia.platform.internal.service.repository;

import com.cydevia.platform.internal.cache.CacheHelper;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;

import org.apache.log4j.Logger;

/**
 * Cache of revision metadata.
 */
public class RevisionMetadataCache {

    private static final Logger log = Logger.getLogger(RevisionMetadataCache.class);

    private static final String PREFIX = "rmd-";
    private static final String TEMPLATE_CACHE_NAME = "rmd-template";

    /**
     * Null-safe: a missing location on either side never counts as inside the parent; otherwise
     * hasRootLocation decides.
     */
    private static boolean isSublocationOf(ILocation loc, ILocation potentialParent) {
        if (loc != null && potentialParent != null) {
            if (loc.hasRootLocation(potentialParent)) {
                return true;
            }
        }
        return false;
    }

    public void dispose() {
        CacheHelper.removeAllWithPrefix(PREFIX);
        CacheHelper.removeCache(TEMPLATE_CACHE_NAME);
    }

    /**
     * Reads with the unknown-location filter off, so metadata is returned even while its location
     * changes are still null; the first key of the stored map is taken.
     */
    public IRevisionMetaData getMetadata(String repoName, String rev) {
        Map changes = getChangesForSingleRevision(getRepositoryCache(repoName), rev, false);

        return changes != null ? (IRevisionMetaData) changes.keySet().iterator().next() : null;
    }

    public Map getChanges(
        String repoName,
        Collection locations,
        String startRepState,
        String endRepState) {

        // The range read drops nothing silently: null here means some revision in the range is
        // missing or has unknown location changes.
        Map changes = getChanges(repoName, startRepState, endRepState, true);

        if (changes != null) {
            // A null or empty location collection means no filtering. Otherwise a copy is
            // filtered, and a revision stays only if the from- or to-location of one of its
            // changes lies under one of the given locations.
            if (locations != null && !locations.isEmpty()) {
                final Map ch = new LinkedHashMap(changes);
                for (Iterator i = ch.values().iterator(); i.hasNext();) {
                    final Collection locMetas = (Collection) i.next();
                    boolean issub = false;
                    for (Iterator j = locMetas.iterator(); !issub && j.hasNext();) {
                        final ILocationChangeMetaData lcmd = (ILocationChangeMetaData) j.next();
                        for (Iterator k = locations.iterator(); !issub && k.hasNext();) {
                            final ILocation potentialParent = (ILocation) k.next();
                            issub |= isSublocationOf(lcmd.getChangeLocationTo(), potentialParent);
                            issub |= isSublocationOf(lcmd.getChangeLocationFrom(), potentialParent);
                        }
                    }
                    if (!issub) {
                        i.remove();
                    }
                }
                changes = ch;
            }
        }

        return changes;
    }

    private Map getChanges(
        String repoName,
        String startRepState,
        String endRepState,
        boolean filterUnknownLocChanges) {

        if (repoName == null) {
            throw new IllegalArgumentException("Repository name can't be null.");
        }
        // With no end state there is nothing to read, and a missing start state turns the range
        // into that single revision. Both states must parse as longs, else parseLong throws
        // NumberFormatException.
        if (endRepState == null) {
            return null;
        }
        if (startRepState == null) {
            startRepState = endRepState;
        }

        long startRev = Long.parseLong(startRepState);
        long endRev = Long.parseLong(endRepState);
        // The loop starts after startRev, so the start is exclusive: start 5 and end 8 read 6, 7
        // and 8, while start and end both 8 drop startRev to 7 and read only 8.
        if (startRev > endRev) {
            return null;
        } else if (startRev == endRev) {
            startRev--; // we want startRev be included in changeset
        }
        final Cache repoCache = getRepositoryCache(repoName);

        final Map changes = new LinkedHashMap();

        for (long r = startRev + 1; r <= endRev; r++) {
            final Map ch = getChangesForSingleRevision(repoCache, String.valueOf(r), filterUnknownLocChanges);

            // Any gap makes the whole result null rather than a partial changeset.
            if (ch == null) {
                return null;
            }

            changes.putAll(ch);
        }

        return changes;
    }

    private Map getChangesForSingleRevision(Cache repoCache, String rev, boolean filterUnknownLocChanges) {
        Map changes = (Map) CacheHelper.get(repoCache, rev);

        if (changes != null) {
            if (filterUnknownLocChanges) {
                // Only the first value is checked; a null location collection marks the revision
                // as unknown, and it is then treated like a cache miss.
                if (changes.values().iterator().next() == null) {
                    changes = null;
                }
            }
        }

        return changes;
    }

    public void putChanges(String repoName, Map changes) {
        if (repoName == null) {
            throw new IllegalArgumentException("Repository name can't be null.");
        }
        if (changes == null) {
            return;
        }

        for (Iterator i = changes.entrySet().iterator(); i.hasNext();) {
            final Map.Entry e = (Map.Entry) i.next();
            final IRevisionMetaData revMeta = (IRevisionMetaData) e.getKey();
            final String revName = revMeta.getName();

            // Entries without a name or a date are not cached.
            if (revName == null || revMeta.getDate() == null) {
                continue;
            }

            final Cache cache = getRepositoryCache(repoName);

            // Locking the Cache object makes the read, merge and write of one revision's entry
            // atomic against other threads running this block on the same object.
            synchronized (cache) {
                Map m = (Map) CacheHelper.get(cache, revName);

                if (m == null) {
                    m = new HashMap();
                }

                Collection locChanges = (Collection) m.get(revMeta);
                final Collection newLocChanges = (Collection) e.getValue();
                // A null new collection keeps whatever was stored, possibly null; otherwise
                // changes are merged into a LinkedHashSet, so repeated puts add no duplicates and
                // keep insertion order.
                if (newLocChanges != null) {
                    if (locChanges == null) {
                        locChanges = new LinkedHashSet();
                    }
                    locChanges.addAll(newLocChanges);
                }
                m.put(revMeta, locChanges);
                try {
                    CacheHelper.put(cache, revName, m);
                } catch (CacheException ce) {
                    // A failure caused by ClassNotFoundException is only logged and the revision
                    // stays uncached; any other CacheException propagates.
                    final Throwable cause = ce.getCause();
                    if (cause instanceof ClassNotFoundException) {
                        log.warn(ce.getMessage(), ce);
                    } else {
                        throw ce;
                    }
                }
            }
        }
    }

    public void remove(String repositoryName, String revision) {
        CacheHelper.remove(getRepositoryCache(repositoryName), revision);
    }

    private Cache getRepositoryCache(String repoName) {
        // For example, repository "main" maps to the cache named "rmd-main".
        final String cacheName = PREFIX + repoName;

        return CacheHelper.getOrCreateCache(cacheName, TEMPLATE_CACHE_NAME);
    }

}
