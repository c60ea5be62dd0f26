package com.cydevia.subterra.index;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.impl.AsyncIndexers;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The index of the persisted objects: answers queries in the query language (field:value,
 * phrases, AND/OR/NOT, ranges, wildcards, *:*) per index (a prototype name or an index named after
 * it) on the current objects and on their history, and SQL queries on the databases it fills.
 */
public interface IObjectIndex
{
    /**
     * @param query the query, null or empty for all objects of the index
     * @param sort the fields to sort by, comma separated, each optionally followed by " desc"; null
     *            for index order
     */
    @NotNull
    ISparseList<SubterraURI> searchIndex(@NotNull String index, @Nullable String query, @Nullable String sort)
            throws IndexException, QueryIndexException;

    /**
     * @param first the number of hits to skip
     * @param limit the most hits to give, -1 for all
     * @param withHistory also search the past versions, given as URIs with their revision
     */
    @NotNull
    ISparseList<SubterraURI> searchIndex(@NotNull String index, @Nullable String query, @Nullable String sort, int first, int limit,
            boolean withHistory) throws IndexException, QueryIndexException;

    /**
     * @return the objects as they were in the revision that match the query, as URIs with the
     *         revision of the matching version
     */
    @NotNull
    ISparseList<SubterraURI> searchIndexInBaseline(@NotNull String index, @Nullable String query, @Nullable String sort, int limit,
            @NotNull String revision) throws IndexException, QueryIndexException;

    int getInstancesCount(@NotNull String index, @Nullable String query) throws IndexException, QueryIndexException;

    @NotNull
    List<SubterraURI> sqlSearch(@NotNull String sqlQuery);

    @NotNull
    List<SubterraURI> sqlSearchInBaseline(@NotNull String sqlQuery, @NotNull String revision, boolean expandQuery);

    /**
     * @return true if the object, as given, matches the query in its context
     */
    boolean satisfiesQuery(@NotNull IDataObject dataObject, @NotNull IContextId ctxId, @NotNull String query);

    /**
     * Writes the options of the enumerations of the context (all when null) to the databases.
     */
    void refreshEnumerations(@Nullable IContextId contextId);

    void addToIndex(@NotNull Collection uris) throws IndexException;

    void refreshIndex(@NotNull Collection uris) throws IndexException;

    /**
     * @param includeAsyncFields also index again what is indexed in the background (attachments)
     */
    void refreshIndex(@NotNull Collection uris, boolean includeAsyncFields) throws IndexException;

    /**
     * @param uris the removed objects, each with the revision it was removed in (or none)
     */
    void removeFromIndex(@NotNull Collection uris) throws IndexException;

    /**
     * @return the background indexers a reindex hands its deferred work to
     */
    @Nullable
    AsyncIndexers getReindexAsyncIndexers();

    /**
     * Indexes the objects as they are now and their past versions.
     */
    void reindexHeadAndHistory(@NotNull Set<SubterraURI> uris, @Nullable AsyncIndexers asyncIndexers) throws IndexException;

    /**
     * Indexes the past versions of removed objects and their removal.
     */
    void reindexHistoryDeleted(@NotNull Set<SubterraURI> uris, @Nullable AsyncIndexers asyncIndexers) throws IndexException;
}
