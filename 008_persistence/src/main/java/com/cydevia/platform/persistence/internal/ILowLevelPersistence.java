/*
 * Declares the raw data-object layer beneath the persistence API. It covers reading one or many
 * objects by SubterraURI; creating, writing and deleting them; searching a named index by query
 * and sort, optionally capped by a result limit; SQL searches over current data or a baseline
 * revision; per-object history; cache invalidation; and enumeration refresh per context. Writes
 * may fail with ReadOnlyException or UnresolvableObjectException, and deletes with
 * ReadOnlyException. Most list methods use raw types, so the element types are set by
 * implementations; the SQL searches return URIs. satisfiesQuery tests a single object against a
 * query in a given context.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.ReadOnlyException;
import com.cydevia.platform.persistence.UnresolvableObjectException;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract interface ILowLevelPersistence
{
    public abstract IDataObject readDataObject(SubterraURI uri);

    public abstract List readDataObjects(List uris);

    public abstract SubterraURI createDataObject(IDataObject object);

    public abstract void writeDataObject(IDataObject dao)
            throws ReadOnlyException, UnresolvableObjectException;

    public abstract void writeDataObjects(Collection dataObjects)
            throws ReadOnlyException, UnresolvableObjectException;

    public abstract void deleteDataObject(SubterraURI uri)
            throws ReadOnlyException;

    public abstract void deleteDataObject(Collection uris)
            throws ReadOnlyException;

    public abstract List searchDataObjects(String indexName, String query, String sort);

    public abstract List searchDataObjects(String indexName, String query, String sort, int resultLimit);

    public abstract List<SubterraURI> sqlSearch(String sqlQuery);

    public abstract List<SubterraURI> sqlSearchInBaseline(String sqlQuery, String revision, boolean expandQuery);

    public abstract List getObjectHistory(SubterraURI uri);

    public abstract void objectsChanged(Collection uris);

    public abstract void clearCaches();

    public abstract void clearCaches(Collection<SubterraURI> uris, boolean globalOnly);

    public abstract void boot();

    public abstract void refreshEnumerations(IContextId contextId);

    public abstract boolean satisfiesQuery(@NotNull IDataObject dataObject, @NotNull IContextId ctxId, @NotNull String query);
}
