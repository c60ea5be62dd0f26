/*
 * Clears enum rows from the enum table, either for one context name or for all contexts. It does
 * nothing when that table does not exist.
 */
package com.cydevia.platform.sql.internal.runtime.txactions;

import com.cydevia.platform.sql.internal.def.DBDef;
import com.cydevia.platform.sql.internal.def.TableDef;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Delete all or some enums
 */
public class DeleteEnumsAction extends QueueableAction {

    private static final long serialVersionUID = 5665119922501651383L;

    /**
     * Null selects deleteInternalAll; otherwise only the rows for the context's name are deleted.
     */
    private final IContextId ctxId;

    /**
     * @param ctxId if null then delete from all contexts
     */
    public DeleteEnumsAction(@Nullable IContextId ctxId) {
        this.ctxId = ctxId;
    }

    @Override
    public Void run(@NotNull Connection conn) throws Exception {
        TableDef table = DBDef.INSTANCE.getEnumTable().getTable();
        // With this check, the action does nothing against a database that lacks the enum table.
        if (table.exists()) {
            if (ctxId != null) {
                table.deleteInternalSpecial(conn, ctxId.getContextName());
            } else {
                table.deleteInternalAll(conn);
            }
        }
        return null;
    }

    @Override
    public boolean hasAnyEffect() {
        // The base check would find no involved IDs here and so return false; this uses the same
        // table test as run.
        return DBDef.INSTANCE.getEnumTable().getTable().exists();
    }

    @Override
    public String toString() {
        // Prints null as the context when all contexts are targeted.
        return "Delete enums in " + ctxId;
    }

}
