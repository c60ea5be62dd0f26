/*
 * Gives TableDefOld the same auxiliary handling as ModuleTableWithAux. The base row is persisted
 * through super first. Then, unless removedInHead is true, a ModuleWorkItemTable on the same DBDef
 * gets the auxiliary rows written, or deleted when delete is set. delete by key removes the
 * auxiliary rows after the base row.
 */
package com.cydevia.platform.sql.internal.def;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleTableWithAuxOld extends TableDefOld {
    private final ModuleWorkItemTable moduleWorkItemTable;

    public ModuleTableWithAuxOld(@NotNull DBDef db, @NotNull String tableName, @Nullable String protoTableName, @NotNull Map<String, IType> keyTypes,
            @Nullable TableDef cfTable, @NotNull TableType type) {
        super(db, tableName, protoTableName, keyTypes, cfTable, type);
        this.moduleWorkItemTable = new ModuleWorkItemTable(db);
    }

    @Override
    public void persist(@NotNull Connection conn, @NotNull IDataObject dao, long revision, boolean insert, boolean delete, boolean removedInHead)
            throws SQLException {
        super.persist(conn, dao, revision, insert, delete, removedInHead);
        // With removedInHead set, neither the write nor the delete touches the auxiliary table.
        if (!removedInHead) {
            if (!delete) {
                this.moduleWorkItemTable.persistAuxiliary(conn, dao);
            } else {
                this.moduleWorkItemTable.deleteAuxiliary(conn, dao.getId());
            }
        }
    }
    
    @Override
    public void delete(@NotNull Connection conn, @NotNull SubterraURI pkToDelete) throws SQLException {
        super.delete(conn, pkToDelete);
        this.moduleWorkItemTable.deleteAuxiliary(conn, pkToDelete);
    }
}
