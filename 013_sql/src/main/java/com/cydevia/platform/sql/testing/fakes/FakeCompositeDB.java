/*
 * Exposes InternalCompositeDB.compareDBs to tests through transaction actions that return null. It
 * also names the result strings that DBComparatorJobUnit classifies by prefix. FakeDB.doInTx
 * returns preset rows without running such an action.
 */
package com.cydevia.platform.sql.testing.fakes;

import com.cydevia.platform.sql.internal.runtime.IInternalDatabase;
import com.cydevia.platform.sql.internal.runtime.ITxAction;
import com.cydevia.platform.sql.internal.runtime.InternalCompositeDB;

import java.sql.Connection;
import java.util.List;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FakeCompositeDB extends InternalCompositeDB {
    public FakeCompositeDB(IInternalDatabase h2, IInternalDatabase postgres, DataSource pgDS, DataSource h2ds) {
        super(h2, postgres, pgDS, h2ds);
    }

    public String testCompare(@NotNull final String sql) {
        // Revision 0 is the value the job unit treats as no baseline; the action returns no rows
        // of its own.
        return compareDBs(sql, 0, new ITxAction<List<List<Object>>>() {
            @Nullable
            @Override
            public List<List<Object>> run(@NotNull Connection conn) throws Exception {
                return null;
            }
        });
    }

    public String testCompareWithBaseline(@NotNull final String sql, long baselineRevision) {
        // Same as testCompare, except that the caller's baseline revision is handed to compareDBs.
        return compareDBs(sql, baselineRevision, new ITxAction<List<List<Object>>>() {
            @Nullable
            @Override
            public List<List<Object>> run(@NotNull Connection conn) throws Exception {
                return null;
            }
        });
    }

    /**
     * These strings are exactly the prefixes runInternal tests for ("OK", "Different Count" and
     * "Different Data"), so tests can check compareDBs results with startsWith.
     */
    public String getStatusOK() {
        return "OK";
    }

    public String getStatusBadCount() {
        return "Different Count";
    }

    public String getStatusBadData() {
        return "Different Data";
    }
}
