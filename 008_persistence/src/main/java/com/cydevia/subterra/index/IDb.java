package com.cydevia.subterra.index;

import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The SQL databases of the persisted objects: the head database, which holds the current version of
 * each object, and the history database, which holds every version and answers baseline searches.
 */
public interface IDb
{
    /**
     * Reads the result of a query.
     */
    interface DbWorker<T>
    {
        @Nullable
        T run(@NotNull ResultSet resultSet) throws Exception;
    }

    /**
     * A worker whose query takes parameters: they are set before the query runs.
     */
    interface DbWorkerEx<T> extends DbWorker<T>
    {
        void setParams(@NotNull PreparedStatement ps) throws SQLException;
    }

    /**
     * Opens the history and the head database.
     */
    void create();

    void shutdown();

    boolean useStringPKs();

    @Nullable
    SubterraURI valueToUri(@Nullable Object value);

    @Nullable
    Object uriToValue(@Nullable SubterraURI uri);

    @Nullable
    Object uriToValue(@Nullable SubterraURI uri, boolean removeRevision);

    /**
     * Writes the objects to the head database: inserted when create, else updated.
     */
    void persistHead(@NotNull Collection<IDataObject> daos, boolean create);

    /**
     * Inserts the objects, whose URIs carry their revision, into the history database.
     */
    void persistHistory(@NotNull Collection<IDataObject> daos, boolean removedInHead);

    /**
     * Deletes the objects from the head and marks them deleted in history at the revision of each
     * URI; the history part waits until history is available.
     */
    void delete(@NotNull Collection<SubterraURI> uris);

    void deleteFromHead(@NotNull Collection<SubterraURI> uris);

    void markAsDeletedInHistory(@NotNull Collection<SubterraURI> uris);

    /**
     * Runs the query on the head (revision null) or on the baseline of the revision.
     */
    @Nullable
    <T> T executeQuery(@NotNull String sqlQuery, @NotNull DbWorker<T> worker, @Nullable Long revision, boolean expandQuery);

    /**
     * Runs the query over every version in the history database.
     */
    @Nullable
    <T> T executeQueryInFullHistory(@NotNull String sqlQuery, @NotNull DbWorker<T> worker);

    /**
     * The URIs in the first column of the query's result on the head database.
     */
    @NotNull
    List<SubterraURI> searchForURIs(@NotNull String sqlQuery);

    /**
     * The URIs in the first column of the query's result on the baseline of the revision.
     */
    @NotNull
    List<SubterraURI> searchForURIsInBaseline(@NotNull String sqlQuery, long revision, boolean expandQuery);

    @NotNull
    List<SubterraURI> _testSearchForURIsInHistoricalDB(@NotNull String sqlQuery);

    /**
     * Writes the options of the enumerations of the context (all contexts when null).
     */
    void refreshEnumerations(@Nullable IContextId contextId);

    /**
     * Applies the history deletions held so far and lets searches in history run from now on.
     */
    void setHistoryAvailable();

    boolean isHistoryAvailable();

    void preloadBaselineViewsCache(@NotNull IProgressMonitor progress, @Nullable ILogger jobLog);

    long getHeadRevision();

    long getHistoryRevision();

    /**
     * The revision of the repository the databases are filled up to when the program starts.
     */
    void setStartupRevision(@NotNull String repoName, @Nullable String revision);

    /**
     * Runs the query on every database that can answer it and reports whether the results agree.
     */
    String _testCompareSearchOnAllAvailableDBs(@NotNull String sqlQuery, long revision, boolean runOnHistory, int timeOutInSeconds);
}
