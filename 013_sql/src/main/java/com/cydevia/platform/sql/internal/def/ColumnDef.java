/*
 * Describes table columns for the SQL store. createNormalColumns maps a feature key and its model
 * type to zero, one or two ColumnDef objects. Each instance can then render its CREATE clause, a
 * foreign key constraint and an index decision, and can bind a model value into a
 * PreparedStatement after converting it to a JDBC-friendly value. SQL type strings are rendered
 * lazily by ISQLType.toString from the DatabaseConfig that DBConfigContext returns at call time,
 * so the same definition can produce different SQL for different configurations. A shared static
 * map also records the longest string written per varchar type, for logging.
 */
package com.cydevia.platform.sql.internal.def;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.internal.PrimitiveType;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ColumnDef {
    @NotNull
    private static final Logger log = Logger.getLogger(ColumnDef.class);
    
    @NotNull
    private static Map<String, Integer> maxVarcharSizes = new TreeMap<>();
    
    @NotNull
    public static final String COLUMN_PREFIX = "C_";
    
    // prefix of foreign key columns that keep the revision
    @NotNull
    public static final String FK_PREFIX_REVISION = "FK_";
    
    // prefix of foreign key columns without revision
    @NotNull
    public static final String FK_PREFIX_NO_REVISION = "FK_URI_";
    
    /**
     * Logs the map while holding the same lock that checkVarcharSize takes, so no update runs
     * during the logging.
     */
    public static synchronized void logMaxVarcharSizes() {
        log.info("maxVarcharSizes: " + maxVarcharSizes);
    }
    
    /**
     * Lower-casing merges spellings of one type into a single entry, and the stored value only
     * grows: lengths 10 then 4 for "VARCHAR(255)" leave 10 under "varchar(255)".
     */
    private static synchronized void checkVarcharSize(@NotNull String varchar, int size) {
        varchar = varchar.toLowerCase();
        Integer max = maxVarcharSizes.get(varchar);
        if (max == null) {
            max = 0;
        }
        maxVarcharSizes.put(varchar, Math.max(max.intValue(), size));
    }
    
    @NotNull
    private final static IPrimitiveType LONG_TYPE = new PrimitiveType(Long.class.getName());
    
    @NotNull
    private final static IPrimitiveType RICH_TEXT_TYPE = new PrimitiveType(Text.class.getName());
    
    @NotNull
    private final static IPrimitiveType BOOLEAN_TYPE = new PrimitiveType(Boolean.class.getName());
    
    @NotNull
    public static final String PK_COLUMN_NAME = "PK";
    
    /**
     * Its type name "PK" is used as a lookup key in TYPES rather than as a Java class name;
     * reference and struct columns take their SQL type from this entry.
     */
    @NotNull
    final static IPrimitiveType PK_TYPE = new PrimitiveType(PK_COLUMN_NAME);
    
    @NotNull
    final static String URI_COLUMN_NAME = "URI";
    
    @NotNull
    final static IPrimitiveType URI_TYPE = new PrimitiveType(PK_COLUMN_NAME);
    
    /**
     * The type name doubles as the SQL type string emitted by STRUCT_PK, and isStructPKType
     * detects struct keys by this prefix.
     */
    @NotNull
    public final static IPrimitiveType STRUCT_PK_TYPE = new PrimitiveType("STRUCT_PK");
    
    @NotNull
    final static String REVISION_COLUMN_NAME = "REV";
    
    @NotNull
    final static String DELETED_COLUMN_NAME = "DELETED";
    
    @NotNull
    final static String UPDATED_KEY_NAME = "updated";
    
    @NotNull
    final static IPrimitiveType REVISION_TYPE = LONG_TYPE;
    
    @NotNull
    final static IPrimitiveType DELETED_TYPE = new PrimitiveType(Boolean.class.getName());
    
    @NotNull
    final static IPrimitiveType STRING_TYPE = new PrimitiveType(String.class.getName());
    
    @NotNull
    final static String BIGSERIAL = "BIGSERIAL";
    
    @NotNull
    final static String INT8RANGE = "INT8RANGE";
    
    /**
     * A column SQL type whose text is produced by toString. Most implementations consult the
     * current DatabaseConfig on every call, so nothing is cached.
     */
    private interface ISQLType {
        @NotNull
        String toString();
    }
    
    /**
     * Appends a suffix to an optional inner type, e.g. inner "BIGINT" plus " PRIMARY KEY" gives
     * "BIGINT PRIMARY KEY"; with a null inner only the suffix is returned.
     */
    private static class StandardType implements ISQLType {
        @Nullable
        private final ISQLType inner;
        
        @NotNull
        private final String type;
        
        public StandardType(@NotNull String type) {
            this(null, type);
        }
        
        public StandardType(@Nullable ISQLType inner, @NotNull String type) {
            this.inner = inner;
            this.type = type;
        }
        
        @Override
        @NotNull
        public String toString() {
            return inner != null ? inner + type : type;
        }
    }
    
    /**
     * n is the declared length; Integer.MAX_VALUE means the configured maximum varchar size is
     * used instead.
     */
    private static class VarcharType implements ISQLType {
        private final int n;
        
        public VarcharType(int n) {
            this.n = n;
        }
        
        @Override
        @NotNull
        public String toString() {
            DatabaseConfig config = DBConfigContext.getExternalConfig();
            // For example, n = Integer.MAX_VALUE with a configured maximum of 4000 renders a
            // length of 4000, while n = 255 keeps 255.
            int size = n == Integer.MAX_VALUE ? config.getMaxVarcharSize() : n;
            String varchar = config.getVarcharSQLType();
            // When the configuration does not use bounded varchars, the length is dropped, so
            // every VarcharType renders the same text.
            if (config.usesBoundedVarchar()) {
                varchar += "(" + size + ")";
            }
            return varchar;
        }
    }
    
    private static class TextType implements ISQLType {
        @Override
        @NotNull
        public String toString() {
            return DBConfigContext.getExternalConfig().getTextSQLType();
        }
    }
    
    private static class TimestampType implements ISQLType {
        @Override
        @NotNull
        public String toString() {
            return DBConfigContext.getExternalConfig().getTimestampSQLType();
        }
    }
    
    private final static ISQLType ARRAY = new ISQLType() {
        @Override
        @NotNull
        public String toString() {
            // Renders an empty string when the configuration has no array type; isValid then
            // reports such a column as invalid.
            return StringUtils.getEmptyIfNull(DBConfigContext.getExternalConfig().getVarcharArraySQLType());
        }
    };
    
    private final static ISQLType BLOB = new ISQLType() {
        @Override
        @NotNull
        public String toString() {
            // The hasUserKeyword flag selects the dialect: "BYTEA" when it is set, "BLOB"
            // otherwise. canBeIndexed compares against both spellings.
            return DBConfigContext.getExternalConfig().hasUserKeyword() ? "BYTEA" : "BLOB";
        }
    };
    
    private final static ISQLType BIGSERIAL_TYPE = new ISQLType() {
        @Override
        @NotNull
        public String toString() {
            // Configurations without the user keyword get an unsigned unique BIGINT instead, which
            // isUnique does not recognise because it compares against BIGSERIAL exactly.
            return DBConfigContext.getExternalConfig().hasUserKeyword() ? BIGSERIAL : "BIGINT UNSIGNED NOT NULL UNIQUE";
        }
    };
    
    private final static ISQLType INT8RANGE_TYPE = new ISQLType() {
        @Override
        @NotNull
        public String toString() {
            return INT8RANGE;
        }
    };
    
    private final static ISQLType STRUCT_PK = new ISQLType() {
        @Override
        @NotNull
        public String toString() {
            // Renders a 255-length varchar when the configuration lacks the user keyword or string
            // PKs are enabled; otherwise it renders the STRUCT_PK type name itself.
            return !DBConfigContext.getExternalConfig().hasUserKeyword() || DBDef.INSTANCE.useStringPKs ? new VarcharType(255).toString()
                    : STRUCT_PK_TYPE.getTypeName();
        }
    };
    
    /**
     * Maps model type names, mostly Java class names plus a few plain strings, to SQL types. A
     * primitive type missing from this map yields no column, and the type is reported to DBDef as
     * missing. The PK entry is fixed once, when the class is initialised, from
     * DBDef.INSTANCE.useStringPKs, whereas STRUCT_PK reads that flag on every render.
     */
    @NotNull
    private final static Map<String, ISQLType> TYPES = Collections.unmodifiableMap(new HashMap<String, ISQLType>() {
        {
            put(PK_COLUMN_NAME, DBDef.INSTANCE.useStringPKs ? new VarcharType(255) : new StandardType("BIGINT"));
            put(STRUCT_PK_TYPE.getTypeName(), STRUCT_PK);
            put(BOOLEAN_TYPE.getTypeName(), new StandardType("BOOLEAN"));
            put(Float.class.getName(), new StandardType("REAL"));
            put(Integer.class.getName(), new StandardType("INT"));
            put(LONG_TYPE.getTypeName(), new StandardType("BIGINT"));
            put(Currency.class.getName(), new StandardType("DECIMAL(20, " + Currency.DEFAULT_CURRENCY_SCALE + ")"));
            put(String.class.getName(), new VarcharType(Integer.MAX_VALUE));
            put(Date.class.getName(), new TimestampType());
            put(URL.class.getName(), new VarcharType(Integer.MAX_VALUE));
            put(URI.class.getName(), new VarcharType(255));
            put(RICH_TEXT_TYPE.getTypeName(), new TextType());
            put(DateOnly.class.getName(), new StandardType("DATE"));
            put(DurationTime.class.getName(), new StandardType("REAL"));
            put(ILocation.class.getName(), new VarcharType(255));
            put(InputStream.class.getName(), BLOB);
            // These two entries are keyed by fully qualified names given as strings, so they match
            // by name without needing those classes.
            put("com.cydevia.alm.builder.model.IBuildStatus", new TextType());
            put("com.cydevia.platform.jobs.ILogEvent$LogEventSeverity", new VarcharType(255));
            
            // These entries are keyed by the SQL type names themselves rather than by Java class
            // names.
            put(BIGSERIAL, BIGSERIAL_TYPE);
            put(INT8RANGE, INT8RANGE_TYPE);
        }
    });
    
    @NotNull
    private final TableDef td;
    
    @NotNull
    private final String featureName;
    
    @NotNull
    private final String columnName;
    
    @NotNull
    private final ISQLType sqlType;
    
    /**
     * Set only for revisioned (FK_) reference columns. determineColumnDefData leaves it unset for
     * every other column, and getFKConstraint checks it with tableExists.
     */
    @NotNull
    private final String fkReferencesTable;
    
    @NotNull
    private final IType type;
    
    /**
     * Fixed in the constructor from the varchar type of the configuration current at that moment;
     * it decides string conversion and truncation in transformValue and toString.
     */
    private final boolean stringType;
    private final boolean booleanType;
    
    @NotNull
    public static List<ColumnDef> createNormalColumns(@NotNull TableDef td, @NotNull String key, @NotNull IType type) {
        List<ColumnDef> columnDefList = new ArrayList<>();
        List<ColumnDefData> columnDefDataList = determineColumnDefData(td, type, key);
        
        for (ColumnDefData columnDefData : columnDefDataList) {
            if (columnDefData.sqlType != null) {
                columnDefList.add(new ColumnDef(td, key, columnDefData.columnName, columnDefData.sqlType, columnDefData.fkReferencesTable, type));
            } else {
                td.getDBDef().addMissingType(type);
            }
        }
        
        return columnDefList;
    }
    
    /**
     * Mutable holder for one column's name, SQL type and referenced table; sqlType stays null when
     * no mapping was found.
     */
    private static class ColumnDefData {
        String columnName;
        ISQLType sqlType;
        String fkReferencesTable;
    }
    
    @NotNull
    private static List<ColumnDefData> determineColumnDefData(@NotNull TableDef td, @NotNull IType type, @NotNull String key) {
        List<ColumnDefData> columnDefDataList = new ArrayList<>();
        
        if (type instanceof IReferenceType) {
            List<String> columns = td.getReferenceColumns(key);
            
            if (columns.contains(FK_PREFIX_REVISION)) {
                ColumnDefData fkRevColumnDefData = new ColumnDefData();
                
                // PK
                fkRevColumnDefData.columnName = FK_PREFIX_REVISION + getBaseColumnName(key);
                fkRevColumnDefData.sqlType = TYPES.get(PK_TYPE.getTypeName());
                if (td.getColumnConstraints(key) != null) {
                    fkRevColumnDefData.sqlType = new StandardType(fkRevColumnDefData.sqlType, " " + td.getColumnConstraints(key));
                }
                // Only the revisioned column records the referenced table, so only that column can
                // yield a foreign key constraint.
                fkRevColumnDefData.fkReferencesTable = TableDef.getTableName(((IReferenceType) type).getPrototype());
                
                columnDefDataList.add(fkRevColumnDefData);
            }
            
            if (columns.contains(FK_PREFIX_NO_REVISION)) {
                // URI
                ColumnDefData fkColumnDefData = new ColumnDefData();
                
                // The URI-only column shares the PK SQL type but names no referenced table, so
                // getFKConstraint never yields a constraint for it.
                fkColumnDefData.columnName = FK_PREFIX_NO_REVISION + getBaseColumnName(key);
                fkColumnDefData.sqlType = TYPES.get(PK_TYPE.getTypeName());
                
                if (td.getColumnConstraints(key) != null) {
                    fkColumnDefData.sqlType = new StandardType(fkColumnDefData.sqlType, " " + td.getColumnConstraints(key));
                }
                
                columnDefDataList.add(fkColumnDefData);
            }
        } else {
            // Columns of other types in standard property table
            ColumnDefData columnDefData = new ColumnDefData();
            
            // The default name is the column prefix plus the base name, e.g. key "title" gives
            // "C_title"; the struct branch overrides it.
            columnDefData.columnName = getColumnName(key);
            
            if (type instanceof IPrimitiveType) {
                String name = ((IPrimitiveType) type).getTypeName();
                // An unknown primitive type name leaves sqlType null, and createNormalColumns then
                // drops the column.
                if (TYPES.containsKey(name)) {
                    columnDefData.sqlType = TYPES.get(name);
                }
                // The key "PK" marks the table's primary key column, so " PRIMARY KEY" is appended
                // to its mapped type.
                if (PK_COLUMN_NAME.equals(key)) {
                    columnDefData.sqlType = new StandardType(columnDefData.sqlType, " PRIMARY KEY");
                }
            } else if (type instanceof IStructType) {
                // A struct is stored as an FK_ column with the PK SQL type but no referenced
                // table.
                columnDefData.columnName = FK_PREFIX_REVISION + getBaseColumnName(key);
                columnDefData.sqlType = TYPES.get(PK_TYPE.getTypeName());
            } else if (type instanceof IEnumType) {
                columnDefData.sqlType = new VarcharType(255);
            } else if (type instanceof IListType) {
                columnDefData.sqlType = ARRAY;
            }
            
            // For example, a constraint of "NOT NULL" on a VARCHAR(255) column renders as
            // "VARCHAR(255) NOT NULL".
            if (td.getColumnConstraints(key) != null) {
                columnDefData.sqlType = new StandardType(columnDefData.sqlType, " " + td.getColumnConstraints(key));
            }
            
            columnDefDataList.add(columnDefData);
        }
        
        return columnDefDataList;
    }
    
    /** Maps the feature key 'uri' to the base column name 'url'; other keys are returned unchanged. */
    @NotNull
    public static String getBaseColumnName(@NotNull String key) {
        if ("uri".equals(key)) { //$NON-NLS-1$
            return "url"; //$NON-NLS-1$
        }
        return key;
    }
    
    @NotNull
    public static String getColumnName(@NotNull String key) {
        return COLUMN_PREFIX + getBaseColumnName(key);
    }
    
    @NotNull
    public static TableDef.IData wrap(@NotNull final IDataObject dao) {
        return new TableDef.IData() {
            @Override
            public Object getValue(@NotNull String featureName) {
                return PK_COLUMN_NAME.equals(featureName) ? dao.getId() : dao.getValue(featureName);
            }
        };
    }
    
    @NotNull
    public static TableDef.IData wrap(@NotNull final Map<String, ? extends Object> values) {
        return new TableDef.IData() {
            @Override
            public Object getValue(@NotNull String featureName) {
                return values.get(featureName);
            }
        };
    }
    
    @NotNull
    public static TableDef.IData wrap(@NotNull final Map<String, ? extends Object> values, @NotNull final SubterraURI pk) {
        return new TableDef.IData() {
            @Override
            public Object getValue(@NotNull String featureName) {
                return PK_COLUMN_NAME.equals(featureName) ? pk : values.get(featureName);
            }
        };
    }
    
    private ColumnDef(@NotNull TableDef td, @NotNull String featureName, @NotNull String columnName, @NotNull ISQLType sqlType, @NotNull String fkReferencesTable, @NotNull IType type) {
        this.td = td;
        this.featureName = featureName;
        this.columnName = columnName;
        this.sqlType = sqlType;
        this.fkReferencesTable = fkReferencesTable;
        this.type = type;
        // A prefix test after lower-casing, e.g. "VARCHAR(255) NOT NULL" against "varchar" gives
        // true; text, array and numeric types give false unless their rendering starts with the
        // varchar name.
        this.stringType = sqlType.toString().toLowerCase().startsWith(DBConfigContext.getExternalConfig().getVarcharSQLType().toLowerCase());
        // Compares against the Boolean primitive type, so Boolean-typed columns are excluded from
        // indexing and string values are parsed as booleans.
        this.booleanType = BOOLEAN_TYPE.equals(type);
    }
    
    @NotNull
    public TableDef getTableDef() {
        return td;
    }
    
    @NotNull
    public String getColumnName() {
        return columnName;
    }
    
    @NotNull
    public String getFeatureName() {
        return featureName;
    }
    
    @NotNull
    private String getSQLType() {
        // A per-table, per-column override from the configuration wins; the column's own type is
        // rendered only when the override is null.
        String type = DBConfigContext.getExternalConfig().getColumnSQLType(td.getTableName(), columnName);
        return type != null ? type : sqlType.toString();
    }
    
    @NotNull
    public String getCreateClause() {
        // For example, "C_title VARCHAR(255)".
        return columnName + ' ' + getSQLType();
    }
    
    @NotNull
    public String getCreateIndexClause() {
        return columnName;
    }
    
    private boolean isStructPKType() {
        // True when STRUCT_PK rendered its own type name, or when an override starts with it; a
        // struct key rendered as a varchar is not a struct PK here.
        return getSQLType().startsWith(STRUCT_PK_TYPE.getTypeName());
    }
    
    public boolean isRangeType() {
        return getSQLType().startsWith(INT8RANGE);
    }
    
    @NotNull
    public String getQuestionMark() {
        // A struct PK takes two placeholders, matching the pk and ix values that setParameter
        // binds for it.
        return isStructPKType() ? "(?, ?)" : "?";
    }
    
    @Nullable
    public String getFKConstraint() {
        // the constraint name is built from hashes of the table name and the column name
        if (td.getDBDef().tableExists(fkReferencesTable)) {
            // The constraint targets the referenced table's C_PK column and is returned only when
            // DBDef knows that table, otherwise null.
            String constraintName = COLUMN_PREFIX + TableDef.hexHash(td.getTableName()) + "_" + TableDef.hexHash(columnName);
            return String.format("%s FOREIGN KEY(%s) REFERENCES %s(%s)", constraintName, columnName, TableDef.fixTableName(fkReferencesTable), COLUMN_PREFIX + PK_COLUMN_NAME);
        }
        return null;
    }
    
    /**
     * Primary keys and configurations with indexing disabled never index. Otherwise, booleans,
     * enums, rich text, text-typed, blob and array columns are excluded.
     */
    public boolean canBeIndexed() {
        // no need to index PK's
        if (PK_COLUMN_NAME.equals(featureName)) {
            return false;
        }
        DatabaseConfig config = DBConfigContext.getExternalConfig();
        if (!config.shouldCreateIndexes()) {
            return false;
        }
        
        String sqlType = getSQLType();
        boolean isRichTextType = RICH_TEXT_TYPE.equals(type);
        
        if (!isRichTextType) {
            String textSQLType = config.getTextSQLType();
            // When varchar and text share one SQL name, the suffix test would mark every varchar
            // column as text, so it is skipped.
            if (!config.getVarcharSQLType().equalsIgnoreCase(textSQLType)) {
                isRichTextType = sqlType.toLowerCase().endsWith(textSQLType.toLowerCase());
            }
        }
        
        // Both the literal "BLOB" and the dialect rendering of BLOB are compared, so "BYTEA" is
        // excluded as well.
        return !(booleanType || type instanceof IEnumType || isRichTextType || "BLOB".equalsIgnoreCase(sqlType) || BLOB.toString().equalsIgnoreCase(sqlType)
                || ARRAY.toString().equalsIgnoreCase(sqlType));
    }
    
    public boolean isUnique() {
        // BIGSERIAL is matched exactly, so a BIGSERIAL column with appended constraints does not
        // count.
        return PK_COLUMN_NAME.equals(featureName) || BIGSERIAL.equals(getSQLType());
    }
    
    public boolean isValid() {
        // A blank rendering, such as ARRAY in a configuration without an array type, makes the
        // column invalid.
        return StringUtils.getNullIfEmptyTrimmed(getSQLType()) != null;
    }
    
    // returns the number of statement parameters that were set
    public int setParameter(@NotNull Connection conn, @NotNull PreparedStatement ps, @NotNull TableDef.IData data, int i, long revision, boolean deleted) throws SQLException {
        // The returned count means the next column binds at i + 1, or at i + 2 after a struct PK.
        Object value = getParameterValue(data, revision, deleted);
        
        // if this is a string array
        DatabaseConfig config = DBConfigContext.getExternalConfig();
        // Arrays are bound through createArrayOf with the varchar element type, except under H2,
        // where they go through setObject.
        if (config != DatabaseConfig.H2 && value instanceof Object[]) {
            ps.setArray(i, conn.createArrayOf(config.getVarcharSQLType(), (Object[]) value));
        } else {
            // A struct PK value fills two consecutive parameters: pk at i and ix at i + 1.
            if (value instanceof SubterraURIConverter.StructPKValue) {
                ps.setLong(i, ((SubterraURIConverter.StructPKValue) value).pk);
                ps.setInt(i + 1, ((SubterraURIConverter.StructPKValue) value).ix);
                return 2;
            }
            
            ps.setObject(i, value);
        }
        
        return 1;
    }
    
    @Nullable
    public Object getParameterValue(@NotNull TableDef.IData data, long revision, boolean deleted) {
        Object value;
        if (ColumnDef.PK_COLUMN_NAME.equals(featureName)) {
            // The PK value must be a non-null SubterraURI; the revision is kept (removeRevision is
            // false).
            value = td.getDBDef().getUriConverter().uriToValue((SubterraURI) ObjectUtils.notNull(data.getValue(featureName)), false, isStructPKType());
        } else if (ColumnDef.URI_COLUMN_NAME.equals(featureName)) {
            // transformValue then strips the revision, because featureName equals "URI".
            value = transformValue(data.getValue(PK_COLUMN_NAME)); // We use PK column
        } else if (ColumnDef.REVISION_COLUMN_NAME.equals(featureName)) {
            value = getRevision(data, revision);
        } else if (ColumnDef.DELETED_COLUMN_NAME.equals(featureName)) {
            value = deleted;
        } else {
            value = transformValue(data.getValue(featureName));
        }
        
        return value;
    }
    
    @NotNull
    private static Long getRevision(@NotNull TableDef.IData data, long revision) {
        if (revision == 0) {
            String revisionString = (String) data.getValue("revision");
            try {
                revision = Long.parseLong(revisionString);
            } catch (NumberFormatException ex) {
                // revision is not valid
            }
        }
        return revision;
    }
    
    @Nullable
    private Object transformValue(@Nullable Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof SubterraURI) {
            // FK_URI_ columns and the URI column store the URI without revision
            boolean removeRevision = columnName.startsWith(ColumnDef.FK_PREFIX_NO_REVISION) || "URI".equals(featureName);
            value = td.getDBDef().getUriConverter().uriToValue((SubterraURI) value, removeRevision, isStructPKType());
        } else if (value instanceof Date) {
            value = new Timestamp(((Date) value).getTime());
        } else if (value instanceof DateOnly) {
            try {
                // valueOf needs the yyyy-[m]m-[d]d form; on failure a warning is logged and the
                // DateOnly object itself is left as the value.
                value = java.sql.Date.valueOf(value.toString());
            } catch (IllegalArgumentException ex) {
                log.warn("Unable to convert date only field into date object" + ", value: " + value + ", value class: " + value.getClass() + ", column: " + getTableDef().getTableName()
                        + "." + this.toString(), ex);
            }
        } else if (value instanceof DurationTime) {
            // Durations are stored as hours, matching the REAL mapping in TYPES.
            value = ((DurationTime) value).getHours();
        } else if (value instanceof Currency) {
            value = ((Currency) value).getValue();
        } else if (stringType) {
            // The length recorded below is measured after toString has truncated and removed NUL
            // characters.
            value = toString(value);
            
            checkVarcharSize(getSQLType(), ((String) value).length());
        } else if (ARRAY.toString().equals(getSQLType()) && value instanceof List) {
            // Convert List to (String)[]
            List<?> val = (List<?>) value;
            String[] result = new String[val.size()];
            int s = val.size();
            for (int i = 0; i < s; i++) {
                result[i] = toString(val.get(i));
            }
            return result;
        } else if (booleanType && value instanceof String) {
            // Boolean.valueOf gives true only for "true" in any letter case, and false for any
            // other string.
            value = Boolean.valueOf((String) value);
        } else if (DBConfigContext.getExternalConfig().getTextSQLType().equals(getSQLType())) {
            value = new StringReader(toString(value));
        } else if (!(value instanceof Boolean) && !(value instanceof Number)) {
            // Values that are neither Boolean nor Number are logged and bound as null.
            log.error("Unable to convert" + ", sqlType: " + getSQLType() + ", value: " + value + ", value class: " + value.getClass() + ", column: " + getTableDef().getTableName() + "."
                    + this.toString());
            value = null;
        }
        
        return value;
    }
    
    @Nullable
    private String toString(@Nullable Object value) {
        if (value == null) {
            return null;
        }
        
        if (value instanceof ILocation) {
            return ((ILocation) value).serialize();
        }
        
        String s = value.toString();
        
        if (stringType && canBeIndexed()) {
            int maxTextIndexSize = DBConfigContext.getExternalConfig().getMaxTextIndexSize();
            if (maxTextIndexSize > 0 && maxTextIndexSize < s.length()) {
                // truncate to stay within the maximum index size
                s = s.substring(0, maxTextIndexSize);
            }
        }
        
        // NUL removal runs after truncation, so the result can be shorter than the limit.
        return s.replace("\0", ""); // remove NUL characters
    }
    
    @Override
    @NotNull
    public String toString() {
        return getCreateClause();
    }
}
