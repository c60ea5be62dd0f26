/*
 * Reads the starting revision for reindexing from a system property, defaulting to FIRST, and
 * offers checks for FIRST and HEAD.
 */
package com.cydevia.platform.persistence.spi;

public final class PersistenceSettings {
    private static final String PROP_REINDEX_FROM_REVISION = "cydevia.reindex.from.revision";
    public static final String REINDEX_REVISION_HEAD = "HEAD";
    public static final String REINDEX_REVISION_FIRST = "FIRST";

    public static final String getReindexFromRevision() {
        String revision = System.getProperty(PROP_REINDEX_FROM_REVISION,
                REINDEX_REVISION_FIRST);
        // Blank values fall back to FIRST; other values are not trimmed, so " HEAD" matches
        // neither check.
        if (revision.trim().length() == 0) {
            revision = REINDEX_REVISION_FIRST;
        }
        return revision;
    }

    public static boolean shouldReindexFromFirstRevision() {
        return REINDEX_REVISION_FIRST.equals(getReindexFromRevision());
    }

    public static boolean shouldReindexFromHeadRevision() {
        return REINDEX_REVISION_HEAD.equals(getReindexFromRevision());
    }
}
