/*
 * Stores a DB value through ThreadValueContext; getDB reads it back with getContextValue, keyed by
 * this class.
 */
package com.cydevia.platform.sql.internal.def;

import com.cydevia.core.util.threads.ThreadValueContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseContext extends ThreadValueContext<DatabaseContext.DB> {
    public enum DB {
        HEAD,
        HISTORY,
        FULLTEXT
    }

    @NotNull
    private static final Class CTX_ID = DatabaseContext.class;

    public DatabaseContext(@NotNull DB database) {
        super(database);
    }

    @Nullable
    public static DB getDB() {
        return (DB) getContextValue(CTX_ID);
    }

    /**
     * TRUE for HEAD and FALSE for HISTORY; FULLTEXT or no value gives null.
     */
    @Nullable
    public static Boolean isHeadDB() {
        DB db = getDB();
        if (db == DB.HEAD) {
            return Boolean.TRUE;
        }
        if (db == DB.HISTORY) {
            return Boolean.FALSE;
        }
        return null;
    }
}
