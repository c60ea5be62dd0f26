package com.cydevia.platform.sql.internal.runtime;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Internal interface of the {@link IDatabase}
 *
 */
public interface IInternalDatabase extends IDatabase {
    /**
     * Search the Database in the explicitly given DataSource if available
     * 
     * @param ds the DataSource. If <code>null</code> then use the default DataSource
     * @param sql the SQL statement or <code>null</code> for system connection
     * @param txAction The action to run. Return value from <code>{@link ITxAction#run(Connection)}</code> will be returned by the method.
     * @return value provided by the inner class completing the {@link ITxAction} interface
     */
    @Nullable
    <T> T searchReadOnlyDS(@Nullable DataSource ds, @Nullable String sql, @NotNull ITxAction<T> txAction);

    /**
     * Create schema for baseline revision.
     * 
     * @param baselineRevision New baseline revision available.
     */
    public void createBaselineSchema(long baselineRevision);
    
    /**
     * Delete schema for baseline revision.
     * 
     * @param baselineRevision Baseline revision, which was deleted.
     */
    public void deleteBaselineSchema(long baselineRevision);
}
