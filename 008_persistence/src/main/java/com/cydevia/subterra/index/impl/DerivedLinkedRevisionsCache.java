package com.cydevia.subterra.index.impl;

import com.cydevia.subterra.base.SubterraURI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Remembers the versions of objects while a reindex runs, so that the history of an object reached
 * several times (itself and through the objects that link to it) is read once. Outside
 * startUsing/stopUsing it keeps nothing.
 */
public final class DerivedLinkedRevisionsCache
{
    @NotNull
    private static final Map<SubterraURI, List<SubterraURI>> versions = new ConcurrentHashMap<>();

    private static volatile int users;

    private DerivedLinkedRevisionsCache()
    {
    }

    /**
     * @param keep keep what an earlier use remembered; otherwise start empty
     */
    public static synchronized void startUsing(boolean keep)
    {
        if (!keep && users == 0)
        {
            versions.clear();
        }
        users++;
    }

    /**
     * Ends one use; the last one forgets everything.
     */
    public static synchronized void stopUsing()
    {
        if (users > 0)
        {
            users--;
        }
        if (users == 0)
        {
            versions.clear();
        }
    }

    /**
     * @return the remembered versions of the object (URI without revision), or null
     */
    @Nullable
    static List<SubterraURI> get(@NotNull SubterraURI uri)
    {
        List<SubterraURI> cached = users > 0 ? versions.get(uri) : null;
        return cached != null ? new ArrayList<>(cached) : null;
    }

    static void put(@NotNull SubterraURI uri, @NotNull List<SubterraURI> objectVersions)
    {
        if (users > 0)
        {
            versions.put(uri, new ArrayList<>(objectVersions));
        }
    }
}
