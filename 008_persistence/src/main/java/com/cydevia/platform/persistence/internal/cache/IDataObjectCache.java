package com.cydevia.platform.persistence.internal.cache;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import org.jetbrains.annotations.NotNull;

public interface IDataObjectCache
{
    /**
     * Records the latest known revision for the given URI.
     */
    public void registerLatestKnownRevision(@NotNull SubterraURI uri, @NotNull String latestKnownRevision);

    /**
     * Returns null when the URI is not cached.
     */
    public IDataObject get(SubterraURI uri);

    /**
     * The object is keyed by its own id.
     */
    public void put(IDataObject dao);

    /**
     * Invalidate all cache for this uri: let current transaction to track changes,
     * and with commit external changes will be reflected in global cache too
     */
    public void invalidateUri(SubterraURI uri);

    /**
     * Invalidate all cache but current transaction's for this uri:
     * this way other already started/opened transactions can read older revision of the data object
     */
    public void invalidateUriInGlobalCache(SubterraURI uri);

    public void invalidateAll();

}
