package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.ReadOnlyException;
import com.cydevia.platform.persistence.UnresolvableObjectException;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Low-level access to raw data objects addressed by SubterraURI: read, create, write, delete,
 * search and history.
 */
public abstract interface ILowLevelPersistence
{
    public abstract IDataObject readDataObject(SubterraURI paramSubterraURI);

    public abstract List readDataObjects(List paramList);

    public abstract SubterraURI createDataObject(IDataObject paramIDataObject);

    /**
     * Fails when the target is read-only or the object cannot be resolved.
     */
    public abstract void writeDataObject(IDataObject paramIDataObject)
            throws ReadOnlyException, UnresolvableObjectException;

    /**
     * The batch form declares the same failures as the single write.
     */
    public abstract void writeDataObjects(Collection paramCollection)
            throws ReadOnlyException, UnresolvableObjectException;

    /**
     * Deletion declares only the read-only failure.
     */
    public abstract void deleteDataObject(SubterraURI paramSubterraURI)
            throws ReadOnlyException;

    public abstract void deleteDataObject(Collection paramCollection)
            throws ReadOnlyException;

    public abstract List searchDataObjects(String paramString1, String paramString2, String paramString3);

    public abstract List searchDataObjects(String paramString1, String paramString2, String paramString3, int paramInt);

    public abstract List<SubterraURI> sqlSearch(String paramString);

    public abstract List<SubterraURI> sqlSearchInBaseline(String paramString1, String paramString2, boolean paramBoolean);

    public abstract List getObjectHistory(SubterraURI paramSubterraURI);

    public abstract void objectsChanged(Collection paramCollection);

    public abstract void clearCaches();

    /**
     * Narrower than clearCaches(): only the given URIs are affected.
     */
    public abstract void clearCaches(Collection<SubterraURI> paramCollection, boolean paramBoolean);

    public abstract void boot();

    public abstract void refreshEnumerations(IContextId paramIContextId);

    /**
     * All three arguments must be non-null.
     */
    public abstract boolean satisfiesQuery(@NotNull IDataObject paramIDataObject, @NotNull IContextId paramIContextId, @NotNull String paramString);
}
