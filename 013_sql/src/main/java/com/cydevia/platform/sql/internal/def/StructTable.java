/*
 * Stores the multi-valued struct field of a parent record as rows of a child table, one row per
 * struct, each row pointing back at its parent through a reference column. persist drives the
 * work: transformStructs turns the field's maps into column values, fillCreatedDeletedStructs
 * compares them with the live rows that getStructRows reads back and sorts them into kept, created
 * and deleted, and then insertCreatedStructs and removeDeletedStructs write the changes. With a
 * positive revision, rows are versioned by appending '%' and the revision to the struct key, and a
 * deletion is written as a new row instead of removing data.
 */
package com.cydevia.platform.sql.internal.def;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.sql.internal.runtime.StructRow;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.internal.ReferenceType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class StructTable extends TableDef {
    private static final Logger logger = Logger.getLogger(StructTable.class);

    /**
     * Begins the child table name; for proto table "TestRun" and key "records" the constructor
     * yields "STRUCT_TestRun_records", the name isTestRunRecords checks for.
     */
    @NotNull
    static final String STRUCT_TABLE_PREFIX = "STRUCT_";
    
    @NotNull
    static final String STRUCT_PARENT_PREFIX = "P_";
    
    @NotNull
    public static String formatStructNum(int logicalNum) {
        String sn = String.valueOf(logicalNum);
        String prefix = "000000000".substring(sn.length());
        return prefix + sn;
    }

    /**
     * Insertion order fixes the column order: the four bookkeeping columns, then the reference to
     * the parent table, then the struct's own keys in the order the type reports them.
     */
    private static Map<String, IType> prepareKeyTypes(@NotNull String protoTableName, @NotNull IStructType type) {
        Map<String, IType> keyTypes = new LinkedHashMap<>();
        keyTypes.put("PK", ColumnDef.STRUCT_PK_TYPE);
        keyTypes.put("URI", ColumnDef.STRUCT_PK_TYPE);
        keyTypes.put("REV", ColumnDef.REVISION_TYPE);
        keyTypes.put("DELETED", ColumnDef.DELETED_TYPE);
        keyTypes.put(STRUCT_PARENT_PREFIX + protoTableName, new ReferenceType(protoTableName));
        for (String kn : type.getKeyNames()) {
            keyTypes.put(kn, type.getKeyType(kn));
        }
        return keyTypes;
    }
    
    /**
     * Position in getColumns() of the column holding the parent reference, shared by
     * deleteStructRows, the read query and the tombstone rows.
     */
    private static final int STRUCT_PARENT_COL_INDEX = 5;
    
    public StructTable(@NotNull DBDef db, @NotNull String protoTableName, @NotNull String key, @NotNull IStructType type) {
        super(db, STRUCT_TABLE_PREFIX + protoTableName + "_" + key, protoTableName, prepareKeyTypes(protoTableName, type), null, TableType.STRUCT);
    }
    
    public void persist(@NotNull Connection conn, @NotNull IData dao, @NotNull String parentField, @NotNull String key,
            int keyix, long revision) throws SQLException {
        
        SubterraURI pk = ObjectUtils.notNull((SubterraURI) dao.getValue("PK"));

        Map<SubterraURI, Map<String, Object>> created = new LinkedHashMap<>();
        List<SubterraURI> deleted = new ArrayList<>();
        Object o = dao.getValue(key);
        if (o == null) {
            o = Collections.emptyList();
        }
        // A single map value is treated as a one-element list, and the list is copied so the
        // caller's collection is not changed.
        List<Map<String, Object>> originalStructs = new ArrayList<>(o instanceof Map ? Collections.singletonList((Map<String, Object>) o) : (List<Map<String, Object>>) o);
        Map<Map<String, Object>, Map<String, Object>> transformedToOriginalStructs = transformStructs(originalStructs, revision);
        Map<SubterraURI, Map<String, Object>> originalStructsPK = fillCreatedDeletedStructs(conn, pk, key, keyix, revision, transformedToOriginalStructs, created, deleted);
        
        if (!created.isEmpty()) {
            // insert new structs
            insertCreatedStructs(conn, created, parentField, pk, revision);
        }

        if (!deleted.isEmpty()) {
            // delete deleted structs
            removeDeletedStructs(conn, deleted, pk, revision);
        }
        
        // Nested struct fields are persisted for every kept and newly created struct, keyed by its
        // struct PK.
        if (!structTables.isEmpty()) {
          // iterate over old and new structures (one-by-one) to find modified items and modify them
          for (Map.Entry<SubterraURI, Map<String, Object>> entry : originalStructsPK.entrySet()) {
            persistStructures(conn, ColumnDef.wrap(entry.getValue(), entry.getKey()), revision);            
          }
        }
    }

    /**
     * Removes every row whose parent reference equals the given key, across all revisions.
     */
    public void deleteStructRows(@NotNull Connection conn, @NotNull SubterraURI pkToDelete) throws SQLException {
        ColumnDef spCol = getColumns().get(STRUCT_PARENT_COL_INDEX);
        String query = String.format("DELETE FROM %s WHERE %s = ?", getTableName(), spCol.getColumnName());
        try (PreparedStatement ps = conn.prepareStatement(query)) {
            spCol.setParameter(conn, ps, ColumnDef.wrap(Collections.singletonMap(spCol.getFeatureName(), pkToDelete)), 1, 0, false);
            ps.execute();
        }
    }
    
    @NotNull
    private Map<Map<String, Object>, Map<String, Object>> transformStructs(@NotNull List<Map<String, Object>> originalStructs, long revision) {
        boolean isTestRunRecords = isTestRunRecords();
        SubterraURIConverter uriConverter = getDBDef().getUriConverter();
        Map<Map<String, Object>, Map<String, Object>> transformedToOriginalStructs = new LinkedHashMap<>();

        // transform structs and filter out false boolean columns
        for (Map<String, Object> originalStruct : originalStructs) {
            // Works on a copy so the caller's map keeps its original values; the copy becomes the
            // key used to compare against rows read from the database.
            Map<String, Object> transformedStruct = new LinkedHashMap<>(originalStruct);
            IData idata = ColumnDef.wrap(transformedStruct);
            for (Iterator<Map.Entry<String, Object>> it = transformedStruct.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, Object> keyValuePair = it.next();
                String key = keyValuePair.getKey();
                ColumnDef col = getColumnWithFeatureName(key);
                // Entries with no matching column and entries equal to Boolean.FALSE are dropped,
                // so a false flag and an absent flag compare equal with stored rows.
                if (col != null && !Boolean.FALSE.equals(keyValuePair.getValue())) {
                    Object value = transformedStruct.get(key);
                    // For these three test-run fields the URI is stored without its revision,
                    // matching what getStructRows produces through removeRevision so the maps
                    // compare equal.
                    if (isTestRunRecords && value instanceof SubterraURI &&
                            ("testCase".equals(key) || "defect".equals(key) || "executedBy".equals(key))) {
                        keyValuePair.setValue(uriConverter.uriToValue((SubterraURI) value, true, false));
                    } else {
                        keyValuePair.setValue(col.getParameterValue(idata, revision, false));
                    }
                } else {
                    it.remove();
                }
            }
            // Structs that transform to the same map collapse to one entry, mapped to the first
            // original seen.
            if (!transformedToOriginalStructs.containsKey(transformedStruct)) {
                transformedToOriginalStructs.put(transformedStruct, originalStruct);
            }
        }
        return transformedToOriginalStructs;
    }

    @NotNull
    private Map<SubterraURI, Map<String, Object>> fillCreatedDeletedStructs(@NotNull Connection conn, @NotNull SubterraURI parent, @NotNull String key, int keyix, long revision,
            @NotNull Map<Map<String, Object>, Map<String, Object>> transformedToOriginalStructs, @NotNull Map<SubterraURI, Map<String, Object>> created, @NotNull List<SubterraURI> deleted) throws SQLException {
        
        Map<SubterraURI, Map<String, Object>> originalStructsPK = new LinkedHashMap<>();
        
        Set<Map<String, Object>> maybeCreated = new LinkedHashSet<>(transformedToOriginalStructs.values());
        SubterraURI parentId = removeRev(parent);
        // One-element array used as an out-parameter so getStructRows can report the highest
        // struct number it saw.
        int[] maxNumRef = { 0 };
        List<StructRow> rows = getStructRows(conn, parentId, revision, maxNumRef);
        for (StructRow row : rows) {
            // Matching is by map equality of the transformed struct against the row's data; a hit
            // keeps the existing struct PK, a miss marks the row deleted.
            Map<String, Object> originalStruct = transformedToOriginalStructs.get(row.data);
            if (originalStruct != null) {
                maybeCreated.remove(originalStruct);
                originalStructsPK.put(row.structPK, originalStruct);
            } else {
                deleted.add(row.structPK);
            }
        }

        for (Map<String, Object> struct : maybeCreated) {
            // New keys carry the current revision, e.g. revision 12 appends "%12"; with revision 0
            // nothing is appended.
            String revStr = revision > 0 ? '%' + Long.toString(revision) : "";
            int maxNum = ++maxNumRef[0];
            String structPK;
            if (getDBDef().useStringPKs) {
                String formattedNum = formatStructNum(maxNum);
                structPK = parentId + "_" + key + "_" + formattedNum + revStr;
            } else {
                // Packs the field index above the low 24 bits; keyix 2 and maxNum 7 give 33554439,
                // which parseStructRowNum masks back to 7.
                String formattedNum = String.valueOf((keyix << 24) + maxNum);
                structPK = parentId + "_" + formattedNum + revStr;
            }
            created.put(SubterraURI.fromString(structPK), struct);
        }
        
        if (isTestRunRecords() && logger.isDebugEnabled()) {
            logger.debug("fillCreatedDeletedStructs for " + parentId +
                    ", revision: " + revision +
                    ", created.size(): " + created.size() + ", deleted.size(): " + deleted.size() + "\n");
        }
        
        // Created structs are added after the kept ones so persist recurses into nested fields of
        // new structs too.
        originalStructsPK.putAll(created);
        
        return originalStructsPK;
    }
    
    @NotNull
    private List<StructRow> getStructRows(@NotNull Connection conn, @NotNull SubterraURI parentId, long revision, @NotNull int[] maxNumRef) throws SQLException {
        List<ColumnDef> columns = getColumns();
        Map<SubterraURI, StructRow> rowsByPKNoRev = new LinkedHashMap<>();
        SubterraURIConverter converter = getDBDef().getUriConverter();
        int fromDbCount = 0;
        try (
                PreparedStatement ps = conn.prepareStatement(getStructRowsReadStatement(columns))) {
            // The parent key is bound without revision, so the query returns rows of all
            // revisions.
            ps.setObject(1, converter.uriToValue(parentId, true, false));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ++fromDbCount;
                    
                    SubterraURI structPKNoRev = converter.valueToUri(rs.getObject(2));
                    // The maximum counts every row, including later revisions and deleted ones, so
                    // a new struct number is never one already present in the table.
                    maxNumRef[0] = Math.max(maxNumRef[0], parseStructRowNum(structPKNoRev.toString()));
                    
                    StructRow row = StructRow.read(columns, rs, converter);
                    // Per struct key, keeps the row with the highest revision not above the
                    // requested one; rows at revisions 3, 5 and 8 read at revision 6 yield the one
                    // at 5.
                    if (row.rev <= revision) {
                        StructRow otherRow = rowsByPKNoRev.get(structPKNoRev);
                        if (otherRow == null || row.rev > otherRow.rev) {
                            rowsByPKNoRev.put(structPKNoRev, row);
                        }
                    }
                }
            }
        }
        
        boolean isTestRunRecords = isTestRunRecords();
        List<StructRow> result = new ArrayList<>(rowsByPKNoRev.size());
        for (StructRow row : rowsByPKNoRev.values()) {
            // Struct keys whose latest visible row is a deletion marker are treated as absent.
            if (!row.deleted) {
                if (isTestRunRecords) {  // remove revision from old testCase, defect and executedBy values
                    removeRevision(row.data, "testCase", converter);
                    removeRevision(row.data, "defect", converter);
                    removeRevision(row.data, "executedBy", converter);
                }
                result.add(row);
            }
        }
        
        if (isTestRunRecords && logger.isDebugEnabled()) {
            logger.debug("getStructRows for " + parentId +
                    ", revision: " + revision +
                    ", returned from DB: " + fromDbCount + 
                    ", rowsByPKNoRev.size(): " + rowsByPKNoRev.size() +
                    ", result.size(): " + result.size());
        }
        
        return result;
    }

    private boolean isTestRunRecords() {
        return "STRUCT_TestRun_records".equals(getTableName());
    }

    /**
     * Round-trips the value through a URI to drop its revision, giving the same form
     * transformStructs stores.
     */
    private void removeRevision(@NotNull Map<String, Object> data, @NotNull String key, @NotNull SubterraURIConverter converter) {
        Object value = data.get(key);
        if (value != null) {
            data.put(key, converter.uriToValue(converter.valueToUri(value), true, false));
        }
    }

    @NotNull
    private String getStructRowsReadStatement(@NotNull List<ColumnDef> columns) {
        StringBuilder query = new StringBuilder("SELECT ");
        String parentUriColName = columns.get(STRUCT_PARENT_COL_INDEX).getColumnName();
        // drop the two columns before the parent column from the selected ones
        columns.remove(STRUCT_PARENT_COL_INDEX - 1);
        columns.remove(STRUCT_PARENT_COL_INDEX - 1);
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                query.append(", ");
            }
            query.append(columns.get(i).getColumnName());
        }
        query.append(" FROM ").append(getTableName()).append(" WHERE ").append(parentUriColName).append(" = ?");
        return query.toString();
    }
    
    private int parseStructRowNum(@NotNull String structPKNoRev) {
        // Scans back over trailing digits; "P1_recs_000000007" yields 7 and a key with no trailing
        // digits yields 0 through the caught exception.
        int i = structPKNoRev.length() - 1;
        for (; i >= 0; i--) {
            if (!Character.isDigit(structPKNoRev.charAt(i))) {
                break;
            }
        }
        try {
            int num = Integer.parseInt(structPKNoRev.substring(i + 1));
            if (!getDBDef().useStringPKs) {
                // Numeric keys hold the field index above bit 24, so only the low 24 bits are the
                // struct number.
                num = num & 0xFFFFFF;
            }
            return num;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    
    private void insertCreatedStructs(@NotNull Connection conn, @NotNull Map<SubterraURI, Map<String, Object>> created, @NotNull String parentField, @NotNull SubterraURI pk,
            long revision) throws SQLException {
        List<IData> dataCol = new ArrayList<>(created.size());
        for (Map.Entry<SubterraURI, Map<String, Object>> createdStruct : created.entrySet()) {
            Map<String, Object> values = createdStruct.getValue(); 
            // The parent reference is added only for the insert and removed afterwards, because
            // these maps are the caller's original struct maps.
            values.put(parentField, pk);
            dataCol.add(ColumnDef.wrap(values, createdStruct.getKey()));
        }
        insert(conn, dataCol, revision, false);
        for (Map.Entry<SubterraURI, Map<String, Object>> createdStruct : created.entrySet()) {
            Map<String, Object> values = createdStruct.getValue();
            values.remove(parentField);
        }
    }
    
    private void removeDeletedStructs(@NotNull Connection conn, List<SubterraURI> deletedKeys, @NotNull SubterraURI pk, long revision) throws SQLException {
        for (SubterraURI structPK : deletedKeys) {
            if (revision > 0) {
                // Builds the key of the deletion row at the current revision, e.g. "S_3%7" at
                // revision 12 becomes "S_3%12"; if that exact key is among the rows being deleted
                // it is updated, otherwise a new row is inserted.
                structPK = addRev(removeRev(structPK), revision);
                IData data = ColumnDef.wrap(Collections.singletonMap(getColumns().get(STRUCT_PARENT_COL_INDEX).getFeatureName(), pk), structPK);
                if (deletedKeys.contains(structPK)) {
                    update(conn, data, revision, true);
                } else {
                    insert(conn, data, revision, true);
                }
            } else {
                // Without revisions the row is physically deleted.
                delete(conn, structPK);
            }
        }
    }

    @NotNull
    private SubterraURI removeRev(@NotNull SubterraURI pk) {
        String pkStr = pk.toString();
        // Only text after the last '%' is treated as the revision, e.g. "a_1%12" becomes "a_1".
        int ix = pkStr.lastIndexOf('%');
        if (ix >= 0) {
            pk = SubterraURI.fromString(pkStr.substring(0, ix));
        }
        return pk;
    }
    
    @NotNull
    private SubterraURI addRev(@NotNull SubterraURI pk, long revision) {
        return SubterraURI.fromString(pk.toString() + '%' + revision);
    }

}
