/*
 * Writes one enum option into the enum table for a context and an optional type. The write is
 * skipped when the table does not exist. The option is copied into a SerializableOption at
 * construction, so the stored option field holds a Serializable object.
 */
package com.cydevia.platform.sql.internal.runtime.txactions;

import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.sql.internal.def.DBDef;
import com.cydevia.platform.sql.internal.def.TableDef;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persists one enum option
 */
public class PersistOptionAction extends QueueableAction {

    private static final long serialVersionUID = -3095485162470908032L;

    @NotNull
    private final IContextId ctxId;
    private final String type;
    @NotNull
    private final IEnumOption option;

    public PersistOptionAction(@NotNull IContextId ctxId, @Nullable String type, @NotNull IEnumOption option) {
        this.ctxId = ctxId;
        this.type = type;
        // The wrapper's values are read now, so later changes to those fields of the source option
        // do not reach the write.
        this.option = new SerializableOption(option);
    }

    @Override
    public Void run(@NotNull Connection conn) throws Exception {
        TableDef table = DBDef.INSTANCE.getEnumTable().getTable();
        if (table.exists()) {
            table.persistOption(conn, ctxId, type, option);
        }
        return null;
    }

    @Override
    public boolean hasAnyEffect() {
        // The base check would see no involved IDs and return false; this uses the same table test
        // as run.
        return DBDef.INSTANCE.getEnumTable().getTable().exists();
    }

    @Override
    public String toString() {
        // Type may print as null, since it is nullable.
        return "Persist option " + option + " in ctx " + ctxId + ", type: " + type;
    }

}
