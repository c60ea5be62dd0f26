/*
 * Records, for one view, the revisions at which each URI was added or deleted, and answers which
 * URIs existed as of a given revision. The URIs are kept sorted in a list so additions can locate
 * them by binary search. Each URI holds a sorted revision array and a matching deleted-flag
 * bitset. All public methods synchronize on the table.
 */
package com.cydevia.platform.sql.internal.fulltext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HistoryTable {
    /**
     * Invariant: revisions is strictly ascending, and bit i of deleted is the delete flag of
     * revisions[i].
     */
    private static class VersionedUri implements Comparable<VersionedUri> {

        @NotNull
        private static final long[] EMPTY = new long[0];

        @NotNull
        private final String subterraURI;

        @NotNull
        private long[] revisions = EMPTY;

        @NotNull
        private final BitSet deleted = new BitSet();

        public VersionedUri(@NotNull String subterraURI) {
            this.subterraURI = subterraURI;
        }

        public void addRevision(long revision, boolean delete) {
            // If the revision is already present, only its delete flag is overwritten.
            int ix = Arrays.binarySearch(revisions, revision);
            if (ix < 0) {
                // The insertion point keeps the array sorted: with [5, 9], adding 7 finds -2, so
                // ix is 1 and the array becomes [5, 7, 9].
                ix = -ix - 1;
                long[] oldrevs = revisions;
                revisions = new long[oldrevs.length + 1];
                System.arraycopy(oldrevs, 0, revisions, 0, ix); // NOPMD
                System.arraycopy(oldrevs, ix, revisions, ix + 1, oldrevs.length - ix);
                revisions[ix] = revision;

                for (int i = deleted.length(); i > ix; --i) {
                    deleted.set(i, deleted.get(i - 1));
                }
            }
            deleted.set(ix, delete);
        }

        @Nullable
        public String getUriWithMaxRev(long revision) {
            int ix = Arrays.binarySearch(revisions, revision);
            if (ix < 0) {
                // Picks the greatest stored revision not above the request. With [5, 9], asking
                // for 7 gives ix 0 (revision 5), asking for 12 gives ix 1, and asking for 3 gives
                // -1, meaning no entry yet.
                ix = -ix - 2;

                if (ix == -1) {
                    return null;
                }
            }
            if (deleted.get(ix)) {
                return null;
            }
            // For example "uri%5", the URI tagged with the revision that applies.
            return subterraURI + '%' + revisions[ix];
        }

        /**
         * Ordering and equality use only the URI, so a new item with the same URI acts as a search
         * key for the existing one.
         */
        @Override
        public int compareTo(VersionedUri other) {
            return subterraURI.compareTo(other.subterraURI);
        }

        @Override
        public int hashCode() {
            return subterraURI.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof VersionedUri && compareTo((VersionedUri) o) == 0;
        }
    }

    @NotNull
    private final List<VersionedUri> data = new ArrayList<VersionedUri>();

    @NotNull
    public synchronized Set<String> getUris(long revision) {
        Set<String> result = new LinkedHashSet<String>();
        // The result follows data's URI order, and it skips URIs that are unknown or deleted at
        // that revision.
        for (VersionedUri vuri : data) {
            String uri = vuri.getUriWithMaxRev(revision);
            if (uri != null) {
                result.add(uri);
            }
        }
        return result;
    }

    @Nullable
    public synchronized String getUriWithMaxRev(@NotNull String uri, long revision) {
        // A linear scan that returns the first entry with an equal URI, or null if there is none.
        for (VersionedUri vuri : data) {
            if (vuri.subterraURI.equals(uri)) {
                return vuri.getUriWithMaxRev(revision);
            }
        }
        return null;
    }

    public synchronized void addRevision(@NotNull String uri, long revision, boolean delete) {
        VersionedUri item = new VersionedUri(uri);
        // A miss inserts the new item at the insertion point, keeping data sorted. A hit reuses
        // the stored item so its revisions accumulate.
        int ix = Collections.binarySearch(data, item);
        if (ix < 0) {
            data.add(-ix - 1, item);
        } else {
            item = data.get(ix);
        }
        item.addRevision(revision, delete);
    }
}
