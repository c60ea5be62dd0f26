/*
 * Table definition variant that keeps its own struct child tables and persists, deletes and builds
 * baseline views for them, alongside the m:n and custom-field tables handled by the parent class.
 * When a struct type without a serializer is registered, a child table is created and named after
 * the parent table and the struct key, with a reference column back to the parent. persist writes
 * the main row by update or insert, then rewrites struct, m:n and custom-field rows unless the
 * object is being deleted. delete removes the main row and cascades to the related tables only
 * when deleteInternal reports true.
 */
package com.cydevia.platform.sql.internal.def;

import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.internal.ReferenceType;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableDefOld extends TableDef{

    /**
     * Entries are lower-cased "table.structKey" names read from a system property that is empty by
     * default. persistStructures skips these struct tables for objects removed in head.
     */
    private final static Set<String> RELATIONS_TO_SKIP = Collections.unmodifiableSet(
            new HashSet<>(CollectionsUtil.fromString(System.getProperty("com.cydevia.platform.sql.relationsToSkipInHistoryWhenObjectsDeletedInHead", "").toLowerCase())));

    /**
     * Left without an initializer on purpose: an initializer would run after the super constructor
     * and replace any map createStructTable filled before then. The lazy creation here and in the
     * constructor keeps the field non-null once construction ends.
     */
    private Map<String, TableDefOld> oldStructTables;

    @Override
    protected void createStructTable(@NotNull final String key, @NotNull final IStructType type) {
        // Null results (a serializer is present, or the struct is nested) are not registered, so
        // no child table is kept for them.
        final TableDefOld td = createStructTable(this, key, type);
        if (td != null) {
            if (oldStructTables == null) {
                oldStructTables = new LinkedHashMap<>();
            }
            oldStructTables.put(key, td);
        }
    }

    @Nullable
    private static TableDefOld createStructTable(
        @NotNull final TableDefOld myEnd,
        @NotNull final String key,
        @NotNull final IStructType type) {

        TableDefOld td = null;

        // Only struct types without a serializer get a child table; otherwise null is returned.
        if (type.getSerializer() == null) {
            // For example, parent ITEM and key k give the table STRUCT_ITEM_k, whose first key
            // P_ITEM references ITEM, followed by the struct's own keys in the order getKeyNames
            // yields them.
            final String tableName = "STRUCT_" + myEnd.getTableName() + "_" + key;
            final Map<String, IType> keyTypes = new LinkedHashMap<String, IType>();
            keyTypes.put("P_" + myEnd.getTableName(), new ReferenceType(myEnd.getTableName()));
            for (final String kn : type.getKeyNames()) {
                keyTypes.put(kn, type.getKeyType(kn));
            }

            // A parent whose name starts with STRUCT_ is itself a struct table, so a struct inside
            // it gets null, and the key map built above is discarded.
            if (myEnd.getTableName().startsWith("STRUCT_")) {
                // nested structs are not supported
                return null;
            } else {
                td = new TableDefOld(myEnd.getDBDef(), tableName, myEnd.getTableName(), keyTypes, null, TableType.STRUCT);
            }
        }
        return td;
    }


    TableDefOld(@NotNull final DBDef db, @NotNull final String tableName, @Nullable final String protoTableName,
        @NotNull final Map<String, IType> keyTypes, @Nullable final TableDef cfTable, @NotNull final TableType type) {
        super(db, tableName, protoTableName, keyTypes, cfTable, type);
        if (oldStructTables == null) {
            oldStructTables = new LinkedHashMap<>();
        }
    }

    /**
     * View to proto table!!!!!!!
     */
    @Override
    @NotNull
    protected String getCreateBaselineViewStatement(@NotNull final String prolog, final long revision,
        @NotNull final String schema, final boolean preferOldViews) {
        // E.g. schema "S", table "STRUCT_ITEM_k", proto "ITEM" gives "S.STRUCT_ITEM_k AS SELECT
        // STRUCT.* FROM CYDEVIA.STRUCT_ITEM_k STRUCT, S.ITEM WI WHERE STRUCT.FK_P_ITEM =
        // WI.C_PK". Only struct rows whose parent is in the baseline view are shown.
        if (type == TableType.STRUCT) {
            final String viewTableName = schema + '.' + getTableName();
            final String origTableName = "CYDEVIA." + getTableName();
            final String viewProtoTableName = schema + '.' + protoTableName;
            final String parentFK = "FK_P_" + protoTableName;
            final String alias = "STRUCT";
            final String cPK = "C_PK";
            return prolog + viewTableName + " AS SELECT " + alias + ".* FROM " +
                origTableName + " " + alias + ", " + viewProtoTableName + " WI WHERE " + alias + '.' +
                parentFK + " = WI." + cPK;
        }

        // Every table type other than STRUCT uses the parent class's view statement.
        return super.getCreateBaselineViewStatement(prolog, revision, schema, preferOldViews);
    }

    @Override
    public void persist(@NotNull final Connection conn, @NotNull final IDataObject dao, final long revision,
        boolean insert, final boolean delete, final boolean removedInHead) throws SQLException {

        final TableDef.IData data = ColumnDef.wrap(dao);
        if (!insert) {
            // A failed update (false) turns the call into an insert, so passing insert=true only
            // skips the update attempt.
            insert = !update(conn, data, revision, delete);
        }
        // Stays true when the update succeeded, which makes the child writers below replace
        // existing rows; on the insert path the result of deleteInternal decides instead. For
        // example, a successful update leaves mainDeleted true, so persistStructures deletes the
        // object's old struct rows and inserts the current ones.
        boolean mainDeleted = true;
        if (insert) {
            // Removes any existing row for this id before inserting; the result is passed down as
            // the delete flag of the child writers.
            mainDeleted = deleteInternal(conn, dao.getId());
            insert(conn, data, revision, delete);
        }
        // When the object itself is being deleted, the child tables are left untouched here.
        if (!delete) {
            if (!mnTables.isEmpty()) {
                persistMNRelations(conn, dao, revision, mainDeleted);
            }
            if (!oldStructTables.isEmpty()) {
                persistStructures(conn, dao, revision, mainDeleted, removedInHead);
            }
            if (cfTable != null) {
                persistCustomFields(conn, dao, revision, mainDeleted);
            }
        }
    }

    private void persistStructures(
        @NotNull final Connection conn, @NotNull final IDataObject dao, final long revision, final boolean delete, final boolean removedInHead)
        throws SQLException {
        final SubterraURI pk = dao.getId();

        final String parentField = "P_" + getTableName();
        for (final Map.Entry<String, TableDefOld> entry : oldStructTables.entrySet()) {
            // The check is case-insensitive against RELATIONS_TO_SKIP, so ITEM.k is matched as
            // item.k, and it applies only to objects removed in head.
            if (removedInHead && RELATIONS_TO_SKIP.contains((getTableName() + '.' + entry.getKey()).toLowerCase())) {
                continue;
            }
            final TableDefOld td = entry.getValue();
            // Struct tables for which exists() returns false are skipped entirely.
            if (td.exists()) {
                List<Map<String, Object>> structs = null;
                if (delete) {
                    td.deleteInternal(conn, pk);
                }
                final Object value = dao.getValue(entry.getKey());
                if (value != null) {
                    // A struct value is either one map or a list of maps; a single map is wrapped
                    // so both cases take the same path below.
                    structs = value instanceof Map ? Collections.singletonList((Map<String, Object>) value) : (List<Map<String, Object>>) value;
                }
                if (structs != null && !structs.isEmpty()) {
                    final List<TableDef.IData> dataCol = new ArrayList<>(structs.size());
                    for (final Map<String, Object> struct : structs) {
                        // Each struct is copied before the parent key is added, so the object's
                        // own value maps stay unchanged and every row points back to the parent
                        // through the P_ column.
                        final Map<String, Object> values = new LinkedHashMap<String, Object>(struct);
                        values.put(parentField, pk);
                        dataCol.add(ColumnDef.wrap(values));
                    }
                    // Rows are inserted with the delete flag false; old rows were removed above
                    // only when delete was true.
                    td.insert(conn, dataCol, revision, false);
                }
            }
        }
    }

    @Override
    public void delete(@NotNull final Connection conn, @NotNull final SubterraURI pkToDelete) throws SQLException {
        // Related rows are removed only when deleteInternal returns true for the main row;
        // otherwise the m:n, struct and custom-field tables are left alone.
        if (deleteInternal(conn, pkToDelete)) {
            // delete relations and structures to this object
            for (final TableDef mnTable : mnTables.values()) {
                mnTable.delete(conn, pkToDelete);
            }

            for (final TableDef structTable : oldStructTables.values()) {
                structTable.delete(conn, pkToDelete);
            }

            if (cfTable != null) {
                cfTable.delete(conn, pkToDelete);
            }
        }

        // An m:n table also runs the statement from getDeleteStatement(true) on every call,
        // whether or not the first delete returned true.
        if (type == TableType.MN) {
            deleteInternal(conn, getDeleteStatement(true), pkToDelete);
        }
    }
}
