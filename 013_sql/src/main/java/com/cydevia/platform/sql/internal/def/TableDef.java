/*
 * Maps a persistence prototype onto relational tables and runs the JDBC work that keeps rows in
 * them. A constructor registers the table with its DBDef, then walks an ordered key-to-type map to
 * build columns. Along the way it spawns companion tables: a custom-field table, allow-listed M:N
 * relation tables and struct tables. The same object then generates DDL, index, constraint and
 * baseline-view SQL. It also persists or deletes data objects by update-or-insert, then cascades
 * to the companion tables. Several statements address columns by position: the first column is the
 * primary key, the second the URI, and the enum key columns come first. Because of this, the order
 * of keys handed to the constructor is part of the schema contract.
 */
package com.cydevia.platform.sql.internal.def;

import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.internal.PrimitiveType;
import com.cydevia.subterra.base.data.model.internal.ReferenceType;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("javadoc")
public class TableDef {
    @NotNull
    private static final Logger log = Logger.getLogger(TableDef.class);

    /**
     * Read once when the class loads; it is false unless the system property says "true".
     * createProtoTable uses it to choose between the TableDef/ModuleTableWithAux classes and their
     * Old variants. Custom-field tables are always plain TableDef instances.
     */
    private static final boolean USE_NEW_STRUCT_TABLES = Boolean.valueOf(System.getProperty("com.cydevia.platform.sql.useNewStructTables",
            String.valueOf(false)));

    /**
     * Decides which of the two view shapes getCreateBaselineViewStatement builds. The property
     * value and preferOldViews are both handed to ObjectHelper.getPBoolean. createBaseline passes
     * true for preferOldViews on non-PostgreSQL connections.
     */
    private static boolean useOldBaselineViews(boolean preferOldViews) {
        return ObjectHelper.getPBoolean(System.getProperty("com.cydevia.platform.sql.useOldBaselineViews"), preferOldViews);
    }

    /**
     * Relation tables are named REL_<my table>_<other table>_<base column name>, and custom-field
     * tables are named CF_<prototype name>.
     */
    @NotNull
    private static final String MN_TABLE_PREFIX = "REL_";
    @NotNull
    private static final String CF_TABLE_PREFIX = "CF_";
    /**
     * Key of the column in a custom-field row that holds the custom field's name. The same key is
     * used when the table is built and when rows are written.
     */
    @NotNull
    private static final String CF_NAME_FIELD = "name";

    /**
     * create() treats this SQL state as an existing table and returns false without rolling back.
     */
    @NotNull
    private static final String TABLE_EXISTS_ERROR_CODE = "42S01";
    // PostgreSQL reports an already existing table with its own SQL state
    @NotNull
    private static final String POSTGRE_TABLE_EXISTS_CODE = "42P07";

    /**
     * Table names are the prototype name unchanged. Any renaming happens later in fixTableName.
     */
    @NotNull
    public static String getTableName(@NotNull String protoName) {
        return protoName;
    }

    /**
     * Applied by the instance getTableName(), so every generated statement uses the fixed name
     * while the raw field keeps the prototype name. Example: "User" becomes "t_user" only when the
     * external config reports the keyword; "Users" is left unchanged.
     */
    @NotNull
    public static String fixTableName(@NotNull String tableName) {
        // the external database may reserve the "user" keyword
        return "User".equals(tableName) && DBConfigContext.getExternalConfig().hasUserKeyword()
                ? "t_user" : tableName;
    }

    private static final String USER_KEYWORD = "User";

    /**
     * createMNTable compares the upper-cased generated name against this set. A list-of-references
     * key whose name is not listed gets no relation table and no column. Example: tables "User"
     * and "WorkItem" with base column "votes" give REL_User_WorkItem_votes, which upper-cases to
     * an allowed entry.
     */
    @NotNull
    private static final Set<String> ALLOWED_MN_TABLES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "REL_USER_WORKITEM_VOTES",
            "REL_USER_WORKITEM_WATCHES",
            "REL_WORKITEM_CATEGORY_CATEGORIES",
            "REL_WORKITEM_USER_ASSIGNEE"
            )));

    /**
     * Each class becomes one value column in a custom-field table, named after its lower-cased
     * simple name, such as boolean_value. The order also matters when writing:
     * transformCustomFieldValue stores a value in the column of the first class it is an instance
     * of.
     */
    @NotNull
    private static final Class<?>[] CF_CLASSES = new Class<?>[] { Boolean.class, Long.class, Float.class, Currency.class, Date.class,
            DateOnly.class, DurationTime.class, String.class, Text.class,
    };

    /**
     * Key-to-value view of one row. ColumnDef.wrap produces it here from data objects and from
     * plain maps keyed by feature name.
     */
    public interface IData {
        @Nullable
        Object getValue(@NotNull String key);
    }

    /**
     * The table and its custom-field table register themselves with db in their constructors, so
     * nothing is returned. "Module" tables get the auxiliary variants only when DBDef.INSTANCE
     * reports range-type support. Note that this check uses the singleton, not the db argument.
     */
    public static void createProtoTable(@NotNull DBDef db, @NotNull IPrototype proto) {
        Map<String, IType> keyTypes = new LinkedHashMap<>();
        // The four system columns always come first in this order. deleteInternal keys on the
        // first column, and the update statement skips the first two.
        keyTypes.put("PK", ColumnDef.PK_TYPE);
        keyTypes.put("URI", ColumnDef.URI_TYPE);
        keyTypes.put("REV", ColumnDef.REVISION_TYPE);
        keyTypes.put("DELETED", ColumnDef.DELETED_TYPE);

        List<String> keyNames = new ArrayList<>(proto.getKeyNames());
        // Sorting the prototype keys keeps column order identical between runs. changedDefinition
        // compares existing and expected columns position by position, so this order must not
        // vary.
        Collections.sort(keyNames); // to get always the same order

        String tableName = getTableName(proto.getName());
        for (String key : keyNames) {
            keyTypes.put(key, proto.getKeyType(key));
        }

        // The custom-field table is built before the parent so the parent can keep a reference to
        // it. It stays null when the prototype allows no custom fields.
        TableDef cfTable = null;
        if (proto.allowsCustomFields()) {
            cfTable = createCFTable(db, proto);
        }

        if (proto.getName().equals("Module") && DBDef.INSTANCE.getPgVersion().isRangeTypeSupported()) {
            if (USE_NEW_STRUCT_TABLES) {
                new ModuleTableWithAux(db, tableName, null, keyTypes, cfTable, TableType.PROTO);
            } else {
                new ModuleTableWithAuxOld(db, tableName, null, keyTypes, cfTable, TableType.PROTO);
            }
        } else {
            if (USE_NEW_STRUCT_TABLES) {
                new TableDef(db, tableName, null, keyTypes, cfTable, TableType.PROTO);
            } else {
                new TableDefOld(db, tableName, null, keyTypes, cfTable, TableType.PROTO);
            }
        }
    }

    @NotNull
    private static TableDef createCFTable(@NotNull DBDef db, @NotNull IPrototype proto) {
        Map<String, IType> keyTypes = new LinkedHashMap<>();
        String protoName = getTableName(proto.getName());
        keyTypes.put(protoName, new ReferenceType(protoName));
        keyTypes.put(CF_NAME_FIELD, ColumnDef.STRING_TYPE);
        for (Class<?> typeClass : CF_CLASSES) {
            putCFType(keyTypes, typeClass);
        }

        return new TableDef(db, CF_TABLE_PREFIX + protoName, protoName, keyTypes, null, TableType.CF);
    }

    private static void putCFType(@NotNull Map<String, IType> keyTypes, @NotNull Class<?> typeClass) {
        // The primitive type is named by the Java class name, for example java.lang.Long for the
        // long_value column.
        keyTypes.put(getCFFieldName(typeClass), new PrimitiveType(typeClass.getName()));
    }

    @NotNull
    private static String getCFFieldName(@NotNull Class<?> typeClass) {
        // Example: DurationTime gives "durationtime_value" and Currency gives "currency_value".
        return typeClass.getSimpleName().toLowerCase() + "_value"; // NOSONAR
    }

    /**
     * Returns null for names outside ALLOWED_MN_TABLES, and init then adds nothing for that key.
     * The table's keys are the owning end first and the referenced end second. persistMNRelations
     * fills column 0 with the owner and column 2 with the target. This is called from the owner's
     * constructor, after its tableName has been assigned.
     */
    @Nullable
    protected static TableDef createMNTable(@NotNull DBDef db, @NotNull TableDef myEnd, @NotNull String key, @NotNull IReferenceType otherEndType) {
        String myEndProto = myEnd.getTableName();
        String otherEndProto = getTableName(otherEndType.getPrototype());
        String mnTableName = MN_TABLE_PREFIX + myEndProto + '_' + otherEndProto + '_' + ColumnDef.getBaseColumnName(key);
        TableDef td = null;
        if (ALLOWED_MN_TABLES.contains(mnTableName.toUpperCase())) {
            Map<String, IType> mnKeyTypes = new LinkedHashMap<>();
            mnKeyTypes.put(myEndProto, new ReferenceType(myEndProto));
            mnKeyTypes.put(otherEndProto, otherEndType);
            td = new TableDef(db, mnTableName, null, mnKeyTypes, null, TableType.MN);
        }
        return td;
    }

    @Nullable
    private static StructTable createStructTable(@NotNull TableDef myEnd, @NotNull String key, @NotNull IStructType type) {

        // A struct type with its own serializer gets no struct table. Neither does a struct nested
        // inside a table whose name starts with STRUCT_. In both cases init adds nothing for the
        // key.
        return type.getSerializer() == null
                && !myEnd.getTableName().startsWith("STRUCT_") // prevent cycles of nested struct tables
                ? new StructTable(myEnd.getDBDef(), myEnd.getTableName(), key, type) : null;
    }

    /**
     * The first four keys (project, type, enumId, id) must stay first and in this order.
     * getCreateStatement turns them into the composite primary key, and enumExists looks options
     * up by them in this order.
     */
    @NotNull
    static TableDef createEnumTable(@NotNull DBDef db) {
        Map<String, IType> keyTypes = new LinkedHashMap<>();
        keyTypes.put("project", ColumnDef.STRING_TYPE);
        keyTypes.put("type", ColumnDef.STRING_TYPE);
        keyTypes.put("enumId", ColumnDef.STRING_TYPE);
        keyTypes.put("id", ColumnDef.STRING_TYPE);
        keyTypes.put("name", ColumnDef.STRING_TYPE);
        keyTypes.put("sortOrder", new PrimitiveType(Integer.class.getName()));
        keyTypes.put("hidden", new PrimitiveType(Boolean.class.getName()));
        keyTypes.put("description", ColumnDef.STRING_TYPE);
        keyTypes.put("color", ColumnDef.STRING_TYPE);
        keyTypes.put("iconURL", ColumnDef.STRING_TYPE);
        keyTypes.put("uiLink", ColumnDef.STRING_TYPE);
        keyTypes.put("uri", ColumnDef.STRING_TYPE);
        return new TableDef(db, "ENUM_OPTIONS", null, keyTypes, null, TableType.ENUM);
    }

    @NotNull
    static TableDef createUriTable(@NotNull DBDef db) { // SubterraURI to numeric id mapping
        Map<String, IType> keyTypes = new LinkedHashMap<>();
        keyTypes.put("PK", ColumnDef.STRING_TYPE);
        // BIGSERIAL makes PostgreSQL number each row of the mapping automatically. This table's
        // statements are left out of the script written by create, addConstraints and addIndexes.
        keyTypes.put("id", new PrimitiveType("BIGSERIAL"));
        return new TableDef(db, "SUBTERRA_URI_MAP", null, keyTypes, null, TableType.URI);
    }

    /**
     * Runs a statement that has no parameters, used for DDL and views. The SQL is logged only when
     * debug logging is on, so the string is not built otherwise.
     */
    private static void execute(@NotNull Connection conn, @NotNull String sql) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("Executing: " + sql);
        }

        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.execute();
        }
    }

    // hash code as 8 zero-padded hex digits
    @NotNull
    static String hexHash(@NotNull String s) {
        // Negative hash codes already print as eight hex digits, and then substring(8) adds no
        // padding. Example: a hash of 0xabc gives "abc", padded with "00000" to "00000abc".
        String result = Integer.toHexString(s.hashCode());
        return "00000000".substring(result.length()) + result;
    }

    /**
     * The raw name, before fixTableName. Three places compare or key on it directly: the
     * SUBTERRA_URI_MAP checks, the parent-reference key in custom-field rows, and the prefix check
     * for nested structs.
     */
    @NotNull
    private final String tableName;
    /**
     * Holds every column that init created, including ones that are not valid. getColumns filters
     * on isValid. enumExists and persistMNRelations index this raw list directly.
     */
    @NotNull
    private final List<ColumnDef> cols = new ArrayList<>();
    /**
     * Relation tables keyed by the list feature they store. Only allow-listed features appear
     * here.
     */
    @NotNull
    protected final Map<String, TableDef> mnTables = new LinkedHashMap<>();
    /**
     * A TreeMap keeps struct features sorted by key, so the running index passed by
     * persistStructures follows a fixed order.
     */
    @NotNull
    protected final Map<String, StructTable> structTables = new TreeMap<>();
    /**
     * Set only for custom-field tables, where it names the parent table joined in the baseline
     * view.
     */
    protected final String protoTableName;
    protected final TableDef cfTable;
    @NotNull
    protected final DBDef db;
    @NotNull
    protected final TableType type;

    /**
     * Registration happens before init, so the registered table has no columns until init returns.
     * init runs inside this constructor. Overrides it calls, such as createStructTable, therefore
     * run before a subclass's own field initializers.
     */
    protected TableDef(@NotNull DBDef db, @NotNull String tableName, @Nullable String protoTableName, @NotNull Map<String, IType> keyTypes, @Nullable TableDef cfTable, @NotNull TableType type) {
        this.db = db;
        this.tableName = tableName;
        this.protoTableName = protoTableName;
        this.cfTable = cfTable;
        this.type = type;

        db.registerTable(this);
        init(keyTypes);
    }

    /**
     * Dispatches on each key's type. A list of references gets a relation table, and a list of
     * structs gets a struct table. A list of primitives or enums gets ordinary columns for the
     * whole list type, and enum item types are also registered with db. Any other list item type
     * is reported through addMissingType and gets no column. A non-list struct gets a struct
     * table. Every other type, including plain references and primitives, gets ordinary columns.
     */
    private void init(@NotNull Map<String, IType> keyTypes) {
        for (Map.Entry<String, IType> e : keyTypes.entrySet()) {
            String key = e.getKey();
            IType type = e.getValue();
            if (type instanceof IListType) {
                IType itemType = ((IListType) type).getItemType();
                if (itemType instanceof IReferenceType) {
                    TableDef td = createMNTable(db, this, key, (IReferenceType) itemType);
                    if (td != null) {
                        mnTables.put(key, td);
                    }
                } else if (itemType instanceof IStructType) {
                    createStructTable(key, (IStructType) itemType);
                } else if (itemType instanceof IPrimitiveType) {
                    cols.addAll(ColumnDef.createNormalColumns(this, key, type));
                } else if (itemType instanceof IEnumType) {
                    cols.addAll(ColumnDef.createNormalColumns(this, key, type));
                    db.registerEnumType((IEnumType) itemType);
                } else {
                    db.addMissingType(type);
                }
            } else if (type instanceof IStructType) {
                createStructTable(key, (IStructType) type);
            } else if (type instanceof IEnumType) {
                cols.addAll(ColumnDef.createNormalColumns(this, key, type));
                db.registerEnumType((IEnumType) type);
            } else {
                cols.addAll(ColumnDef.createNormalColumns(this, key, type));
            }
        }
    }

    /**
     * The key is not used here: every reference gets the same two column prefixes.
     */
    @NotNull
    public List<String> getReferenceColumns(@NotNull String key) {
        return Arrays.asList("FK_", "FK_URI_");
    }

    /**
     * Null means no extra constraint is added to the column definition.
     */
    @Nullable
    public String getColumnConstraints(@NotNull String key) {
        return null;
    }

    /**
     * Hook used by init. A key is recorded only when the static factory actually creates a table
     * for it.
     */
    protected void createStructTable(@NotNull String key, @NotNull IStructType type) {
        StructTable table = createStructTable(this, key, type);
        if (table != null) {
            structTables.put(key, table);
        }
    }

    /**
     * Builds a new filtered list on each call. Positions used by the update, delete and insert
     * statements refer to this list, not to the raw cols.
     */
    @NotNull
    public List<ColumnDef> getColumns() {
        // only valid columns belong to the table
        List<ColumnDef> result = new ArrayList<>(cols.size());
        for (ColumnDef col : cols) {
            if (col.isValid()) {
                result.add(col);
            }
        }
        return result;
    }

    public DBDef getDBDef() {
        return db;
    }

    /**
     * exists() and all generated SQL go through this fixed name.
     */
    public String getTableName() {
        return fixTableName(tableName);
    }

    public TableType getType() {
        return type;
    }

    public boolean hasCustomFieldsTable() {
        return cfTable != null;
    }

    /**
     * Returns true when the table was created and false when it already existed; any other SQL
     * error is rethrown. The statement goes to the script only after it succeeded. The PostgreSQL
     * branch rolls back the connection's current transaction, which drops any earlier uncommitted
     * work on it as well.
     */
    public boolean create(@NotNull Connection conn, @Nullable PrintWriter pw) throws SQLException {
        try {
            String sql = getCreateStatement();
            execute(conn, sql);
            if (pw != null && !"SUBTERRA_URI_MAP".equals(tableName)) {
                pw.print(sql);
                pw.println(';');
            }
            return true;
        } catch (SQLException sqle) { // NOSONAR
            if (TABLE_EXISTS_ERROR_CODE.equals(sqle.getSQLState())) {
                return false;
            } else if (POSTGRE_TABLE_EXISTS_CODE.equals(sqle.getSQLState())) {
                conn.rollback();
                return false; // table already exists
            }
            throw sqle;
        }
    }

    public void addConstraints(@NotNull Connection conn, @Nullable PrintWriter pw) throws SQLException {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case. The
        // constraints are written to the script even when they are not executed.
        boolean useConstraints = Boolean.getBoolean("com.cydevia.platform.sql.useFKConstraints");
        for (String sql : getAddFKConstraintStatements()) {
            if (useConstraints) {
                execute(conn, sql);
            }

            if (pw != null && !"SUBTERRA_URI_MAP".equals(tableName)) {
                pw.print(sql);
                pw.println(';');
            }
        }
    }

    /**
     * Unlike constraints, indexes are always executed. Each statement is also written to the
     * script unless this is the URI mapping table.
     */
    public void addIndexes(@NotNull Connection conn, @Nullable PrintWriter pw) throws SQLException {
        for (String sql : getCreateIndexesStatements()) {
            execute(conn, sql);

            if (pw != null && !"SUBTERRA_URI_MAP".equals(tableName)) {
                pw.print(sql);
                pw.println(';');
            }
        }
    }

    /**
     * Compares the expected columns of this table with the existing ones.
     * @param alter If true, the method will try to add the missing columns to the table
     * @return True if the existing columns differ from the expected ones, also when missing columns were added.
     */
    @SuppressWarnings("resource")
    public boolean changedDefinition(@NotNull Connection conn, List<String> existingColumns, boolean alter) throws SQLException {
        // Expected names are upper-cased, so existingColumns must be upper-case and in physical
        // table order for the equality check to hold.
        List<ColumnDef> cols = getColumns();
        List<String> expectedColumns = new ArrayList<>(cols.size());
        for (ColumnDef cd : cols) {
            expectedColumns.add(cd.getColumnName().toUpperCase());
        }

        if (expectedColumns.equals(existingColumns)) {
            return false;
        }

        // Adding columns can never remove extra ones, so a table with more columns than expected
        // is reported as changed without trying to fix it.
        if (existingColumns.size() > expectedColumns.size()) {
            log.error("Database schema check: unexpected columns in table " + getTableName() + ", expected: " + expectedColumns + ", actual: "
                    + existingColumns);
            return true;
        }

        // check whether inserting new columns would help:
        List<String> fixed = new ArrayList<>(existingColumns);
        // Maps each missing column to the existing column it must precede, or to null when it goes
        // at the end. Example: with expected [A,B,C,D] and existing [A,C,D], B is recorded before
        // C and fixed becomes [A,B,C,D]. With expected [A,B] and existing [A,X], B is inserted
        // before X and fixed becomes [A,B,X], which is not expected, so nothing is altered.
        Map<ColumnDef, String> insertions = new LinkedHashMap<>();
        for (int i = 0; i < expectedColumns.size(); i++) {
            String expected = expectedColumns.get(i);
            String existing = i < fixed.size() ? fixed.get(i) : null;
            if (!expected.equals(existing)) {
                insertions.put(cols.get(i), existing);
                fixed.add(i, expected);
            }
        }

        // Columns are added only when the simulated insertions reproduce the expected list exactly
        // and alter is true. Even then the method returns true, so callers still see that the
        // definition changed. When fixable but alter is false, it falls through to the error log.
        if (expectedColumns.equals(fixed) && alter) {
            try (Statement st = conn.createStatement()) {
                for (Map.Entry<ColumnDef, String> entry : insertions.entrySet()) {
                    String alterTable = "ALTER TABLE CYDEVIA." + getTableName() + " ADD COLUMN " + entry.getKey().getCreateClause();
                    String before = entry.getValue();
                    if (before != null) { // keep column order
                        alterTable += " BEFORE " + before;
                    }

                    log.info("Database schema check: about to execute " + alterTable);
                    st.executeUpdate(alterTable);
                }
                return true;
            }
        }

        log.error("Database schema check: different columns in table " + getTableName() + ", expected: " + expectedColumns + ", actual: " + existingColumns);
        return true;
    }

    @NotNull
    public String getCreateStatement() {
        List<ColumnDef> cols = getColumns();
        StringBuilder sb = new StringBuilder("CREATE TABLE ");
        sb.append(getTableName()).append("(");
        for (Iterator<ColumnDef> i = cols.iterator(); i.hasNext();) {
            sb.append(i.next().getCreateClause());
            if (i.hasNext()) {
                sb.append(", ");
            }
        }

        if (type == TableType.ENUM) {
            sb.append(", PRIMARY KEY (");
            for (int i = 0; i < 4; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(cols.get(i).getColumnName());
            }
            sb.append(')');
        }

        sb.append(")");
        return sb.toString();
    }

    @NotNull
    private List<String> getAddFKConstraintStatements() {
        List<String> result = new ArrayList<>();
        List<ColumnDef> columns = getColumns();
        for (ColumnDef cd : columns) {
            String fk = cd.getFKConstraint();
            if (fk != null) {
                result.add("ALTER TABLE " + getTableName() + " ADD CONSTRAINT " + fk);
            }
        }
        return result;
    }

    @NotNull
    public List<String> getCreateIndexesStatements() {
        List<String> result = new ArrayList<>();
        List<ColumnDef> columns = getColumns();
        for (ColumnDef cd : columns) {
            if (cd.canBeIndexed()) {
                String columnName = cd.getColumnName();
                String indexName = "I_" + hexHash(getTableName()) + "_" + hexHash(columnName);
                String createIndex = "CREATE ";
                if (cd.isUnique()) {
                    createIndex += "UNIQUE ";
                }
                createIndex += "INDEX %s ON %s ";
                if (cd.isRangeType()) {
                    createIndex += "USING GIST ";
                }
                createIndex += "(%s)";
                result.add(String.format(createIndex, indexName, getTableName(), cd.getCreateIndexClause()));
            }
        }
        return result;
    }

    @NotNull
    public String getInsertStatement(int rows) {
        Collection<ColumnDef> cols = getColumns();
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(getTableName()).append(" VALUES ");
        for (int r = 0; r < rows; r++) {
            if (r > 0) {
                sql.append(", ");
            }
            sql.append('(');
            for (Iterator<ColumnDef> i = cols.iterator(); i.hasNext();) {
                sql.append(i.next().getQuestionMark());
                if (i.hasNext()) {
                    sql.append(", ");
                }
            }
            sql.append(')');
        }
        return sql.toString();
    }

    @NotNull
    private String getUpdateStatement() {
        List<ColumnDef> cols = getColumns();
        StringBuilder sql = new StringBuilder("UPDATE ").append(getTableName()).append(" SET ");
        int s = cols.size();
        for (int i = 2; i < s; i++) { // skip PK and URI
            sql.append(cols.get(i).getColumnName());
            sql.append("=?");
            if (i < s - 1) {
                sql.append(", ");
            }
        }
        sql.append(" WHERE ").append(cols.get(0).getColumnName()).append("=?");
        return sql.toString();
    }

    @NotNull
    protected String getDeleteStatement(boolean specialMN) {
        // the special MN variant matches the column of the other end instead of the first column
        List<ColumnDef> cols = getColumns();
        // Example: for a relation table whose columns are [a0, a1, b0, b1], size minus two selects
        // b0, the first column of the referenced end.
        int colix = specialMN ? cols.size() - 2 : 0;
        ColumnDef cd = cols.get(colix);
        return "DELETE FROM " + getTableName() + " WHERE " + cd.getColumnName() + " = " + cd.getQuestionMark();
    }

    @NotNull
    private String getDeleteAllStatement() {
        return "DELETE FROM " + getTableName();
    }

    @NotNull
    protected String getCreateBaselineViewStatement(@NotNull String prolog, long revision, @NotNull String schema, boolean preferOldViews) {
        String viewTableName = schema + '.' + getTableName();
        String origTableName = "CYDEVIA." + getTableName();
        if (type == TableType.PROTO || type == TableType.STRUCT) {
            String cRev = "C_REV";
            String cUri = "C_URI";
            String cDel = "C_DELETED";
            if (useOldBaselineViews(preferOldViews)) {
                return prolog + viewTableName +
                        " AS SELECT WI.* FROM " + origTableName + " WI, " +
                        "(SELECT " + cUri + ", MAX(" + cRev + ") REV FROM " + origTableName + " WHERE " + cRev + " <= " + revision + " GROUP BY " + cUri + ") LR " +
                        "WHERE WI." + cUri + "=LR." + cUri + " AND WI." + cRev + "=LR.REV AND WI." + cDel + "=FALSE";
            }
            // latest revision per URI: rows without a newer row up to the baseline revision
            String inner = "SELECT * FROM " + origTableName + " WHERE " + cRev + " <= " + revision;
            // The anti-join keeps a row M only when no row B of the same URI has a higher revision
            // within the baseline.
            return prolog + viewTableName +
                    " AS SELECT M.* FROM (" +
                    inner + ") M LEFT JOIN (" +
                    inner + ") B ON M." + cUri + " = B." + cUri + " AND M." + cRev + " < B." + cRev +
                    " WHERE B." + cRev + " IS NULL AND M." + cDel + " IS FALSE";
        } else if (type == TableType.CF && protoTableName != null) {
            String viewProtoTableName = schema + '.' + protoTableName;
            String parentFK = "FK_" + protoTableName;
            String alias = "CF";
            String cPK = "C_PK";
            return prolog + viewTableName + " AS SELECT " + alias + ".* FROM " + origTableName + ' ' + alias + ", " + viewProtoTableName + " WI WHERE "
                    + alias + '.' + parentFK + " = WI." + cPK;
        }
        return prolog + viewTableName + " AS SELECT * FROM " + origTableName;
    }

    public void persist(@NotNull Connection conn, @NotNull IDataObject dao, long revision, boolean insert, boolean delete, boolean removedInHead)
            throws SQLException {
        // Flow: first try an update, and if no row matched, insert. The delete argument is written
        // as each row's deleted marker. When that marker is set, relation and custom-field rows
        // are left untouched, though struct tables are still written.
        IData data = ColumnDef.wrap(dao);
        // try to first update, but insert if no result found
        if (!insert) {
            // An update that touches no row turns this call into an insert.
            insert = !update(conn, data, revision, delete);
        }
        // Stays true after a successful update, so the relation and custom-field rows are cleared
        // and rewritten. On the insert path it is true only if old main rows were actually
        // deleted.
        boolean mainDeleted = true;
        if (insert) {
            // delete first
            mainDeleted = deleteInternal(conn, dao.getId());
            insert(conn, data, revision, delete);
        }
        if (!structTables.isEmpty()) {
            persistStructures(conn, ColumnDef.wrap(dao), revision);
        }

        if (!delete) {
            if (!mnTables.isEmpty()) {
                persistMNRelations(conn, dao, revision, mainDeleted);
            }

            if (cfTable != null) {
                persistCustomFields(conn, dao, revision, mainDeleted);
            }
        }
    }

    /**
     * Tables not registered with db are skipped. Each key's value must be a Collection of
     * references; every element becomes one row with the owner in column 0 and the element in
     * column 2. These positions index the raw column list. All rows of a feature go through one
     * batched insert at the given revision.
     */
    protected void persistMNRelations(@NotNull Connection conn, @NotNull IDataObject dao, long revision, boolean delete) throws SQLException {
        SubterraURI pk = dao.getId();
        for (Map.Entry<String, TableDef> e : mnTables.entrySet()) {
            TableDef td = e.getValue();
            if (!td.exists()) {
                continue;
            }
            if (delete) {
                td.deleteInternal(conn, pk);
            }
            Collection<?> fks = (Collection<?>) dao.getValue(e.getKey());
            List<IData> dataCol = new ArrayList<>(fks.size());
            for (Object fk : fks) {
                Map<String, Object> values = new LinkedHashMap<String, Object>();
                values.put(td.cols.get(0).getFeatureName(), pk);
                values.put(td.cols.get(2).getFeatureName(), fk);
                dataCol.add(ColumnDef.wrap(values));
            }
            td.insert(conn, dataCol, revision, false);
        }
    }

    protected void persistStructures(@NotNull Connection conn, @NotNull IData dao, long revision) throws SQLException {
        // The parent column name uses the fixed table name. The running index advances only for
        // struct tables that exist, in sorted key order.
        String parentField = "P_" + getTableName();
        int i = 0;
        for (Map.Entry<String, StructTable> e : structTables.entrySet()) {
            StructTable table = e.getValue();
            if (table.exists()) {
                table.persist(conn, dao, parentField, e.getKey(), i++, revision);
            }
        }
    }

    protected void persistCustomFields(@NotNull Connection conn, @NotNull IDataObject dao, long revision, boolean delete) throws SQLException {
        // No custom-field table registered under the fixed name means nothing is written.
        if (!cfTable.exists()) {
            return;
        }

        SubterraURI pk = dao.getId();
        Set<String> customKeySet = dao.getCustomKeySet();
        if (delete) {
            cfTable.deleteInternal(conn, pk);
        }

        for (String customField : customKeySet) {
            Object value = dao.getCustomValue(customField);
            // A collection value yields one row per element; any other value, including null,
            // yields a single row.
            Collection<Object> col = value instanceof Collection ? (Collection<Object>) value : Collections.singleton(value);

            List<IData> dataCol = new ArrayList<>(col.size());
            for (Object item : col) {
                IData data = transformCustomFieldValue(pk, customField, item);
                // Null comes back for map values, which are not stored, so those items are
                // dropped.
                if (data != null) {
                    dataCol.add(data);
                }
            }
            cfTable.insert(conn, dataCol, revision, false);
        }
    }

    @Nullable
    private IData transformCustomFieldValue(@NotNull SubterraURI pk, @NotNull String customField, @Nullable Object value) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (value != null) {
            if (value instanceof Integer) {
                value = ((Integer) value).longValue();
            } else if (value instanceof TimeOnly) {
                value = ((TimeOnly) value).getDate();
            } else if (value instanceof Map) {
                return null; // NOSONAR map values are not stored
            }
            for (Class<?> typeClass : CF_CLASSES) {
                if (typeClass.isInstance(value)) {
                    values.put(getCFFieldName(typeClass), value);
                    break;
                }
            }

            if (values.isEmpty()) {
                log.error("Unable to convert custom field value" + ", pk: " + pk + ", customField: " + customField + ", value: " + value
                        + ", value class: " + (value != null ? value.getClass() : null));
            }
        }
        values.put(tableName, pk);
        values.put(CF_NAME_FIELD, customField);
        return ColumnDef.wrap(values);
    }

    public synchronized void persistOption(@NotNull Connection conn, @NotNull IContextId ctxId, @NotNull String type, @NotNull IEnumOption option)
            throws SQLException {
        String project = ctxId.getContextName();
        String enumId = option.getEnumId();
        String id = option.getId();
        type = StringUtils.getEmptyIfNull(type);
        if (enumExists(conn, project, type, enumId, id)) {
            return;
        }

        Map<String, Object> values = new LinkedHashMap<>();
        values.put("project", project);
        values.put("type", type);
        values.put("enumId", enumId);
        values.put("id", id);
        values.put("name", option.getName());
        values.put("sortOrder", option.getSequenceNumber());
        values.put("hidden", option.isHidden());
        values.put("description", option.getProperty("description"));
        values.put("color", option.getProperty("color"));
        values.put("iconURL", option.getProperty("iconURL"));
        values.put("uiLink", option.getProperty("uiLink"));
        values.put("uri", option.getProperty("uri"));

        IData enumRow = ColumnDef.wrap(values);
        insert(conn, enumRow, 0, false);
    }

    private boolean enumExists(@NotNull Connection conn, @NotNull String project, @NotNull String type, @NotNull String enumId, @NotNull String id)
            throws SQLException {
        StringBuilder sb = new StringBuilder("SELECT * FROM ");
        sb.append(getTableName()).append(" WHERE ");
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                sb.append(" AND ");
            }
            sb.append(cols.get(i).getColumnName()).append("=?");
        }

        try (PreparedStatement ps = conn.prepareStatement(sb.toString())) {
            ps.setObject(1, project);
            ps.setObject(2, type);
            ps.setObject(3, enumId);
            ps.setObject(4, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    @Nullable
    protected ColumnDef getColumnWithFeatureName(@NotNull String featureName) {
        for (ColumnDef col : getColumns()) {
            if (featureName.equals(col.getFeatureName())) {
                return col;
            }
        }
        return null;
    }

    public void delete(@NotNull Connection conn, @NotNull SubterraURI pkToDelete) throws SQLException {
        // Companion rows are removed only when the main delete removed at least one row. A
        // relation table's own delete also runs its second statement, which clears rows where the
        // key appears on the referenced side.
        if (deleteInternal(conn, pkToDelete)) {
            for (TableDef mnTable : mnTables.values()) {
                mnTable.delete(conn, pkToDelete);
            }
            for (StructTable structTable : structTables.values()) {
                structTable.deleteStructRows(conn, pkToDelete);
            }
            if (cfTable != null) {
                cfTable.delete(conn, pkToDelete);
            }
        }

        // For relation tables, also deletes rows whose referenced-end column equals the key, so a
        // relation disappears whichever of its ends is deleted.
        if (this.type == TableType.MN) {
            deleteInternal(conn, getDeleteStatement(true), pkToDelete);
        }
    }

    protected boolean deleteInternal(@NotNull Connection conn, @NotNull SubterraURI pkToDelete) throws SQLException {
        // Deletes by the first valid column, which is PK for prototype tables and the owning
        // reference for relation and custom-field tables.
        return deleteInternal(conn, getDeleteStatement(false), pkToDelete);
    }

    public void deleteInternalSpecial(@NotNull Connection conn, @NotNull String keyToDelete) throws SQLException {
        // Binds the raw string with setObject instead of going through ColumnDef conversion, so
        // the value must already be in the column's stored form.
        try (PreparedStatement ps = conn.prepareStatement(getDeleteStatement(false))) {
            ps.setObject(1, keyToDelete);
            ps.executeUpdate();
        }
    }

    protected boolean deleteInternal(@NotNull Connection conn, @NotNull String deleteStatement, @NotNull SubterraURI pkToDelete) throws SQLException {
        // The value is always bound through the first valid column, even when the statement
        // matches another column, as in the relation variant. A single-entry map keyed by that
        // column's feature name supplies it. The return is true when any row was removed.
        ColumnDef pkColumn = CollectionsUtil.getFirst(getColumns());
        try (PreparedStatement ps = conn.prepareStatement(deleteStatement)) {
            pkColumn.setParameter(conn, ps, ColumnDef.wrap(Collections.singletonMap(pkColumn.getFeatureName(), pkToDelete), pkToDelete), 1, 0L, false);
            return ps.executeUpdate() > 0;
        }
    }

    public void deleteInternalAll(@NotNull Connection conn) throws SQLException {
        // Removes every row of this table only; companion tables are not touched.
        try (PreparedStatement ps = conn.prepareStatement(getDeleteAllStatement())) {
            ps.execute();
        }
    }

    protected void insert(@NotNull Connection conn, @NotNull IData data, long revision, boolean deleted) throws SQLException {
        insert(conn, Collections.singletonList(data), revision, deleted);
    }

    public void insert(@NotNull Connection conn, @NotNull List<IData> dataCol, long revision, boolean deleted) throws SQLException {
        // An empty list issues no statement.
        if (dataCol.isEmpty()) {
            return;
        }

        // The batch size is clamped to at least 1, so a configured zero or negative size still
        // inserts one row per statement. Each chunk gets a statement sized to its own row count.
        int maxMulti = Math.max(1, DBConfigContext.getExternalConfig().getMaxMultiRowInsertSize());
        for (Collection<IData> col : CollectionsUtil.splitList(dataCol, maxMulti)) {
            insert(conn, getInsertStatement(col.size()), col, revision, deleted);
        }
    }

    private void insert(@NotNull Connection conn, @NotNull String statement, @NotNull Collection<IData> dataCol, long revision, boolean deleted)
            throws SQLException {
        List<ColumnDef> cols = getColumns();
        try (PreparedStatement ps = conn.prepareStatement(statement)) {
            // JDBC indexes start at 1 and advance by the count each column reports, because one
            // column can bind several placeholders. Every row in the chunk gets the same revision
            // and deleted marker.
            int i = 1;
            for (IData data : dataCol) {
                for (ColumnDef col : cols) {
                    i += col.setParameter(conn, ps, data, i, revision, deleted);
                }
            }

            ps.execute();
        }
    }

    protected boolean update(@NotNull Connection conn, @NotNull IData data, long revision, boolean deleted) throws SQLException {
        List<ColumnDef> cols = getColumns();
        try (PreparedStatement ps = conn.prepareStatement(getUpdateStatement())) {
            // Column index 2 pairs with JDBC index 1, matching the SET list, which starts at the
            // third column. PK is then bound as the last parameter, for the WHERE clause. A true
            // result tells persist that no insert is needed.
            int i = 2; // skip PK and URI
            while (i < cols.size()) {
                i += cols.get(i).setParameter(conn, ps, data, i - 1, revision, deleted);
            }

            cols.get(0).setParameter(conn, ps, data, i - 1, revision, deleted); // PK

            return ps.executeUpdate() > 0;
        }
    }

    public void createBaseline(@NotNull Connection conn, @NotNull String prolog, long revision, @NotNull String schema) throws SQLException {
        // Non-PostgreSQL connections prefer the old max-revision view shape, unless the system
        // property overrides it.
        execute(conn, getCreateBaselineViewStatement(prolog, revision, schema, !DBDef.isPostgreSQLConnection(conn)));
    }

    public boolean exists() {
        // A table counts as existing only when db has registered it under its fixed name.
        return db.getAllTables().containsKey(getTableName());
    }

    @Override
    public String toString() {
        // Returns the full CREATE TABLE text, rebuilt on every call.
        return getCreateStatement();
    }
}
