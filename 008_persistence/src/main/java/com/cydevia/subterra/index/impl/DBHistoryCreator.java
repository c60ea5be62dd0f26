package com.cydevia.subterra.index.impl;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IDb;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Writes versions of objects to the history database. A version is written once per run; the
 * history a reindex writes is limited to the revisions after the one the history database held
 * when the creator was made.
 */
public class DBHistoryCreator
{
    private static final Logger log = Logger.getLogger(DBHistoryCreator.class);

    private static final ThreadLocal<Integer> running = new ThreadLocal<>();

    @NotNull
    protected final IDb db;
    @NotNull
    protected final IPersistenceEngine engine;
    @NotNull
    protected final IObjectResolver resolver;
    private final long historyBase;
    @NotNull
    private final Set<SubterraURI> written = ConcurrentHashMap.newKeySet();

    public DBHistoryCreator(@NotNull IDb db, @NotNull IPersistenceEngine engine)
    {
        this.db = db;
        this.engine = engine;
        this.resolver = engine.getObjectResolver();
        this.historyBase = db.getHistoryRevision();
    }

    /**
     * @return true while this thread writes history, so that the versions read are not cached
     */
    public static boolean isRunningOnCurrentThread()
    {
        return running.get() != null;
    }

    protected static void enter(@NotNull ThreadLocal<Integer> flag)
    {
        Integer depth = flag.get();
        flag.set(depth == null ? 1 : depth + 1);
    }

    protected static void leave(@NotNull ThreadLocal<Integer> flag)
    {
        Integer depth = flag.get();
        if (depth == null || depth <= 1)
        {
            flag.remove();
        }
        else
        {
            flag.set(depth - 1);
        }
    }

    /**
     * Writes the given versions (URIs with revision) that were not written before.
     *
     * @param removedInHead whether the objects are gone from the head
     */
    public void writeVersions(@NotNull Collection<SubterraURI> versions, boolean removedInHead)
    {
        enter(running);
        try
        {
            List<SubterraURI> toWrite = new ArrayList<>();
            for (SubterraURI version : versions)
            {
                if (DBHelper.getRev(resolver, version) > 0 && written.add(version))
                {
                    toWrite.add(version);
                }
            }
            if (toWrite.isEmpty())
            {
                return;
            }
            List<IDataObject> daos = new ArrayList<>();
            for (SubterraURI version : toWrite)
            {
                try
                {
                    for (Object dao : engine.getObjects(Collections.singletonList(version)))
                    {
                        daos.add((IDataObject) dao);
                    }
                }
                catch (PersistenceException e)
                {
                    written.remove(version);
                    log.warn("Cannot read the version " + version, e);
                }
            }
            if (!daos.isEmpty())
            {
                db.persistHistory(daos, removedInHead);
            }
        }
        finally
        {
            leave(running);
        }
    }

    /**
     * Writes the versions of the objects after the revision the history database held at start.
     */
    public void writeHistory(@NotNull Collection<SubterraURI> uris, boolean removedInHead)
    {
        enter(running);
        try
        {
            for (SubterraURI uri : uris)
            {
                List<SubterraURI> history = new ArrayList<>();
                try
                {
                    DBHelper.collectHistory(uri, history, engine, resolver, false);
                }
                catch (PersistenceException e)
                {
                    log.warn("No history of " + uri, e);
                    continue;
                }
                List<SubterraURI> newer = new ArrayList<>();
                for (SubterraURI version : history)
                {
                    if (DBHelper.getRev(resolver, version) > historyBase)
                    {
                        newer.add(version);
                    }
                }
                writeVersions(newer, removedInHead);
            }
        }
        finally
        {
            leave(running);
        }
    }
}
