package com.cydevia.subterra.index.impl;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.index.IDb;
import com.cydevia.subterra.persistence.IPersistenceEngine;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * The history creator of a reindex: while it runs on a thread, past listings of folders come from
 * the locations history cache.
 */
public class DBReindexHistoryCreator extends DBHistoryCreator
{
    private static final ThreadLocal<Integer> reindexing = new ThreadLocal<>();

    public DBReindexHistoryCreator(@NotNull IDb db, @NotNull IPersistenceEngine engine)
    {
        super(db, engine);
    }

    /**
     * @return true while this thread writes the history of a reindex
     */
    public static boolean isRunningOnCurrentThread()
    {
        return reindexing.get() != null;
    }

    @Override
    public void writeHistory(@NotNull Collection<SubterraURI> uris, boolean removedInHead)
    {
        enter(reindexing);
        try
        {
            super.writeHistory(uris, removedInHead);
        }
        finally
        {
            leave(reindexing);
        }
    }
}
