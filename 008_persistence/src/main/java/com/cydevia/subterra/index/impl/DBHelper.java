package com.cydevia.subterra.index.impl;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.UnsupportedOperationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for writing objects to the SQL databases: the order objects are written in, their
 * revisions and their versions.
 */
public final class DBHelper
{
    private DBHelper()
    {
    }

    /**
     * Orders URIs by the object they name (its id without revision), and the versions of one
     * object by revision number, oldest first, so that every writer touches rows in the same order
     * and history is written in the order it happened.
     */
    public static int compare(@NotNull SubterraURI u1, @NotNull SubterraURI u2, @NotNull IObjectResolver resolver)
    {
        IObjectId id1 = resolver.getObjectIdForSubterraURI(u1);
        IObjectId id2 = resolver.getObjectIdForSubterraURI(u2);
        String s1 = id1.setLocalId(id1.getLocalId().removeRevision()).toNormalizedString();
        String s2 = id2.setLocalId(id2.getLocalId().removeRevision()).toNormalizedString();
        int c = s1.compareTo(s2);
        if (c != 0)
        {
            return c;
        }
        return Long.compare(getRev(resolver, u1), getRev(resolver, u2));
    }

    /**
     * @return the revision the URI carries as a number, 0 when it has none or it is not a number
     */
    public static long getRev(@NotNull IObjectResolver resolver, @NotNull SubterraURI uri)
    {
        String revision = resolver.getObjectIdForSubterraURI(uri).getLocalId().getRevision();
        if (revision == null)
        {
            return 0;
        }
        try
        {
            return Long.parseLong(revision);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * @return the URIs with the revision set; with a null revision the URIs as they are
     */
    @NotNull
    public static Collection<SubterraURI> setRevision(@NotNull IObjectResolver resolver, @NotNull Collection<?> uris, @Nullable String revision)
    {
        List<SubterraURI> result = new ArrayList<>(uris.size());
        for (Object o : uris)
        {
            SubterraURI uri = (SubterraURI) o;
            if (revision != null)
            {
                IObjectId id = resolver.getObjectIdForSubterraURI(uri);
                uri = resolver.getSubterraURIForObjectId(id.setLocalId(id.getLocalId().setRevision(revision)));
            }
            result.add(uri);
        }
        return result;
    }

    /**
     * @return the URI without revision
     */
    @NotNull
    public static SubterraURI removeRevision(@NotNull IObjectResolver resolver, @NotNull SubterraURI uri)
    {
        IObjectId id = resolver.getObjectIdForSubterraURI(uri);
        return id.getLocalId().getRevision() == null ? uri : resolver.getSubterraURIForObjectId(id.setLocalId(id.getLocalId().removeRevision()));
    }

    /**
     * Adds the URIs of the versions of the object, oldest first, each with its revision; none for an object
     * whose module keeps no versions.
     *
     * @param includeUri whether the given URI itself is added too when it is not one of them
     */
    public static void collectHistory(@NotNull SubterraURI uri, @NotNull List<SubterraURI> history, @NotNull IPersistenceEngine engine,
            @NotNull IObjectResolver resolver, boolean includeUri) throws PersistenceException
    {
        SubterraURI noRevision = removeRevision(resolver, uri);
        List<SubterraURI> versions = DerivedLinkedRevisionsCache.get(noRevision);
        if (versions == null)
        {
            versions = new ArrayList<>();
            Collection<?> metaObjects;
            try
            {
                metaObjects = engine.getRevisionMetaObjects(noRevision);
            }
            catch (UnsupportedOperationException e)
            {
                // the module keeps no versions of its objects (e.g. the revisions of the repositories)
                metaObjects = Collections.emptyList();
            }
            for (Object version : metaObjects)
            {
                versions.add((SubterraURI) version);
            }
            DerivedLinkedRevisionsCache.put(noRevision, versions);
        }
        history.addAll(versions);
        if (includeUri && !versions.contains(uri))
        {
            history.add(uri);
        }
    }
}
