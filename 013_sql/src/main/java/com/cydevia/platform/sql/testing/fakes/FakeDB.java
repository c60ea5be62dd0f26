/*
 * Implements IInternalDatabase over a map of preset row lists. Rows are stored with setData and
 * handed back by doInTx, keyed by callerInfo, and by searchReadOnlyDS, keyed by schema; neither
 * method runs its transaction action. The remaining lifecycle and schema methods do nothing,
 * except that createBaselineSchema records the revision.
 */
package com.cydevia.platform.sql.testing.fakes;

import com.cydevia.platform.sql.internal.runtime.IDatabase;
import com.cydevia.platform.sql.internal.runtime.IInternalDatabase;
import com.cydevia.platform.sql.internal.runtime.ITxAction;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FakeDB implements IInternalDatabase
{

    /**
     * Keys are caller-info or schema strings, and calling setData with an existing key replaces
     * its rows.
     */
    private Map<String, List<List<Object>>> data = new HashMap<>();
    private long revision = 0;

    public void setData(String key, List<List<Object>> data)
    {
        this.data.put(key, data);
    }

    /**
     * Both branches return the rows stored under callerInfo, or null when none were set. Because
     * of the unchecked cast, a mismatched T fails with a ClassCastException at the caller.
     */
    @Nullable @Override public <T> T doInTx(@Nullable String schema, boolean write, @Nullable String callerInfo, @NotNull ITxAction<T> txAction)
    {
        if (revision > 0) {
            List<List<Object>> result = data.get(callerInfo);
            return (T) result;
        }

        return ((T) data.get(callerInfo));
    }

    /**
     * Returns the query unchanged, so no H2 translation is applied.
     */
    @NotNull @Override public String transformH2Query(@NotNull String schema, @NotNull String query)
    {
        return query;
    }

    @NotNull @Override public Collection<IDatabase> getChildren()
    {
        return Collections.emptyList();
    }

    @Override public void shutdown()
    {

    }

    /**
     * Looks up rows by schema rather than by callerInfo, and ds has no effect.
     */
    @Nullable @Override public <T> T searchReadOnlyDS(@Nullable DataSource ds, @Nullable String schema, @NotNull ITxAction<T> txAction)
    {
        return ((T) data.get(schema));
    }

    @Override public void createBaselineSchema(long revision)
    {
        // The stored revision only selects a branch in doInTx, and deleteBaselineSchema does not
        // reset it.
        this.revision = revision;
    }

    @Override public void deleteBaselineSchema(long revision)
    {

    }

    @Override public void start() throws SQLException
    {

    }
}
