/*
 * Adds auxiliary rows, kept in a ModuleWorkItemTable on the same DBDef, to the base TableDef row
 * handling. persist writes the base row first. Then, unless removedInHead is set, it writes the
 * auxiliary rows, or deletes them when delete is set. delete by key removes the base row and then
 * the auxiliary rows on the same connection.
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

public class ModuleTableWithAux extends TableDef {
    private final ModuleWorkItemTable moduleWorkItemTable;

    public ModuleTableWithAux(@NotNull DBDef db, @NotNull String tableName, @Nullable String protoTableName, @NotNull Map<String, IType> keyTypes,
            @Nullable TableDef cfTable, @NotNull TableType type) {
        super(db, tableName, protoTableName, keyTypes, cfTable, type);
        this.moduleWorkItemTable = new ModuleWorkItemTable(db);
    }

    @Override
    public void persist(@NotNull Connection conn, @NotNull IDataObject dao, long revision, boolean insert, boolean delete, boolean removedInHead)
            throws SQLException {
        super.persist(conn, dao, revision, insert, delete, removedInHead);
        // With removedInHead set, the auxiliary table is left untouched for both writes and
        // deletes.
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
