/*
 * Holds the per-database settings used when generating and writing SQL: column type names, varchar
 * bounds, index creation, per-column type overrides, table filters and async mode. The first
 * constructor reads most settings through SqlModule.getProperty under a prefix from
 * getConfigPrefix, and reads column type overrides from JVM system properties. The second
 * constructor takes every value directly, as H2 does. Both constructors end in
 * fillDisallowedTables, which splits the table list and also fills disallowedTables as a side
 * effect. That field is written only during construction.
 */
package com.cydevia.platform.sql.internal.def;

import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.sql.internal.SqlModule;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseConfig {

    /**
     * Read once at class load from JVM system properties, with 2048 and 100 when the property is
     * absent. These two must stay declared above PG_HEAD and PG_HISTORICAL, because static fields
     * initialise in text order and those constants would otherwise receive 0.
     */
    private final static int PG_MAX_TEXT_INDEX_SIZE = ObjectHelper.getInt(System.getProperty("com.cydevia.platform.internalPG.maxTextIndexSize"), 2048);
    private final static int PG_MAX_MULTI_ROW_INSERT_SIZE = ObjectHelper.getInt(System.getProperty("com.cydevia.platform.internalPG.maxMultiRowInsertSize"), 100);
    
    /**
     * Example: (true, false) gives "internalDB.historical."; the result is put in front of each
     * setting name.
     */
    @NotNull
    public static String getConfigPrefix(boolean internal, boolean head) {
        return (internal ? "internalDB." : "externalDB.") + (head ? "head." : "historical.");
    }

    /**
     * Built with the direct constructor, so no property is read: varchar size Integer.MAX_VALUE,
     * no column type overrides, no table filter, not async, no user keyword, one row per insert
     * and a text index size of 0.
     */
    @NotNull
    public final static DatabaseConfig H2 = new DatabaseConfig(true, false, Integer.MAX_VALUE, "varchar", "varchar", "timestamp",
            "array", Collections.<String, String> emptyMap(), null, false, false, 1, 0);

    /**
     * Uses the property-reading constructor, so the internalDB.head. settings are read while
     * DatabaseConfig is initialised.
     */
    @NotNull
    public final static DatabaseConfig PG_HEAD = new DatabaseConfig(true, true, false, "text", "text", "timestamp", "text array", true,
            PG_MAX_MULTI_ROW_INSERT_SIZE, PG_MAX_TEXT_INDEX_SIZE);

    /**
     * Like PG_HEAD, but reads the internalDB.historical. settings.
     */
    @NotNull
    public final static DatabaseConfig PG_HISTORICAL = new DatabaseConfig(true, false, false, "text", "text", "timestamp", "text array", true,
            PG_MAX_MULTI_ROW_INSERT_SIZE, PG_MAX_TEXT_INDEX_SIZE);

    /**
     * A table entry starting with this goes to the disallowed set in fillDisallowedTables.
     */
    @NotNull
    private static final String NEGATIVE_PREFIX = "-";

    @NotNull
    public static final String CREATE_INDEXES = "createIndexes";

    @NotNull
    public static final String MAX_VARCHAR_SIZE = "maxVarcharSize";
    
    private static final int MAX_VARCHAR_SIZE_DEFAULT = 255;

    @NotNull
    public static final String TYPE_CONFIG_PREFIX = "sqlTypeConfig.";

    @NotNull
    public static final String ALLOWED_TABLES = "allowedTables";

    @NotNull
    public static final String ASYNC = "async";

    private final boolean createIndexes;
    private final boolean usesBoundedVarchar;
    private final int maxVarcharSize;

    @NotNull
    private final String varcharSQLType;
    @NotNull
    private final String textSQLType;
    @NotNull
    private final String timestampSQLType;
    @Nullable
    private final String varcharArraySQLType;
    private final int maxTextIndexSize;
    
    @NotNull
    private final Map<String, String> columnName2sqlType;

    @Nullable
    private final Set<String> allowedTables;
    /**
     * Not final because fillDisallowedTables assigns it from inside the constructors; it stays
     * null when no negated entry is given.
     */
    private Set<String> disallowedTables;

    private final boolean async;
    private final boolean hasUserKeyword;
    private final int maxMultiRowInsertSize;

    public DatabaseConfig(boolean internal, boolean head, boolean usesBoundedVarchar, @NotNull String varcharSQLType,
            @NotNull String textSQLType, @NotNull String timestampSQLType, @Nullable String varcharArraySQLType, boolean hasUserKeyword,
            int maxMultiRowInsertSize, int maxTextIndexSize) {
        String configPrefix = getConfigPrefix(internal, head);

        this.usesBoundedVarchar = usesBoundedVarchar;
        this.varcharSQLType = varcharSQLType;
        this.textSQLType = textSQLType;
        this.timestampSQLType = timestampSQLType;
        this.varcharArraySQLType = varcharArraySQLType;
        this.maxTextIndexSize = maxTextIndexSize;
        this.hasUserKeyword = hasUserKeyword;
        this.maxMultiRowInsertSize = maxMultiRowInsertSize;

        final String strTrue = String.valueOf(true);
        // Only the exact string "true" enables index creation, and the default is "true": a
        // missing property enables it, while "TRUE" or "yes" disables it.
        this.createIndexes = strTrue.equals(SqlModule.getProperty(configPrefix + CREATE_INDEXES, strTrue));
        
        // A missing property reads as "0", and zero or negative values fall back to 255, so "4000"
        // gives 4000 while "-1" gives 255.
        int maxVarcharSize = ObjectHelper.getInt(SqlModule.getProperty(configPrefix + MAX_VARCHAR_SIZE, "0"), 0);
        this.maxVarcharSize = maxVarcharSize <= 0 ? MAX_VARCHAR_SIZE_DEFAULT : maxVarcharSize;

        this.columnName2sqlType = new HashMap<String, String>();
        // For internal head this is "com.cydevia.platform.sql.internalDB.head.sqlTypeConfig.". A
        // key ending in "WorkItem.title" is stored as "workitem.title", and its value is trimmed
        // and lowercased.
        final String prefix = "com.cydevia.platform.sql." + configPrefix + TYPE_CONFIG_PREFIX;
        Properties props = System.getProperties();
        for (Object key : props.keySet()) {
            String s = String.valueOf(key);
            if (s.startsWith(prefix)) {
                this.columnName2sqlType.put(s.substring(prefix.length()).toLowerCase(),
                        StringUtils.getEmptyIfNullTrimmed(props.getProperty(s)).toLowerCase());
            // internal databases also accept the type config without the head or historical part
            } else if (internal && s.contains(TYPE_CONFIG_PREFIX)) {
                // Removing the head or historical segment lets both internal configs also accept
                // keys under "com.cydevia.platform.sql.internalDB.sqlTypeConfig.". If one column
                // is set under both forms, the key the property iteration reaches last decides the
                // stored value.
                String newPrefix = prefix.replaceAll("head.", "");
                newPrefix = newPrefix.replaceAll("historical.", "");
                if (s.startsWith(newPrefix)) {
                    this.columnName2sqlType.put(s.substring(newPrefix.length()).toLowerCase(),
                            StringUtils.getEmptyIfNullTrimmed(props.getProperty(s)).toLowerCase());
                }
            }
        }

        Set<String> allowedTables = new LinkedHashSet<String>();
        final String allowedTablesStr = StringUtils.getNullIfEmptyTrimmed(SqlModule.getProperty(configPrefix + ALLOWED_TABLES, null));
        if (allowedTablesStr != null) {
            // Entries are comma-separated, trimmed, and blank ones dropped, so " A, ,-B " yields
            // [A, -B] in that order.
            for (String table : allowedTablesStr.split(",")) {
                table = StringUtils.getNullIfEmptyTrimmed(table);
                if (table != null) {
                    allowedTables.add(table);
                }
            }
        }

        // Negated entries are split off here; the field ends up null when no positive entry
        // remains.
        this.allowedTables = fillDisallowedTables(allowedTables);
        // Defaults to "true" for external databases and "false" for internal ones, and only an
        // exact "true" enables async.
        this.async = strTrue.equals(SqlModule.getProperty(configPrefix + ASYNC, String.valueOf(!internal)));
    }

    /**
     * Takes every setting as given, with no property lookup; the map argument is stored as the
     * field itself.
     */
    public DatabaseConfig(boolean createIndexes, boolean usesBoundedVarchar, int maxVarcharSize, @NotNull String varcharSQLType,
            @NotNull String textSQLType, @NotNull String timestampSQLType, @Nullable String varcharArraySQLType,
            @NotNull Map<String, String> columnName2sqlType, @Nullable Set<String> allowedTables, boolean async, boolean hasUserKeyword,
            int maxMultiRowInsertSize, int maxTextIndexSize) {
        this.createIndexes = createIndexes;
        this.usesBoundedVarchar = usesBoundedVarchar;
        this.maxVarcharSize = maxVarcharSize;
        this.varcharSQLType = varcharSQLType;
        this.textSQLType = textSQLType;
        this.timestampSQLType = timestampSQLType;
        this.varcharArraySQLType = varcharArraySQLType;
        this.maxTextIndexSize = maxTextIndexSize;
        this.columnName2sqlType = columnName2sqlType;
        this.async = async;
        this.hasUserKeyword = hasUserKeyword;
        this.maxMultiRowInsertSize = maxMultiRowInsertSize;
        this.allowedTables = fillDisallowedTables(allowedTables);
    }

    /**
     * Lowercases each non-null entry and sends those starting with "-" to disallowedTables without
     * the dash; the rest stay in insertion order. For {"WorkItem", "-Comment"} it returns
     * {"workitem"} and disallowedTables becomes {"comment"}. It returns null instead of an empty
     * set, and it is the only writer of disallowedTables.
     */
    @Nullable
    private Set<String> fillDisallowedTables(@Nullable Set<String> allowedTables) {
        Set<String> result = new LinkedHashSet<String>();

        if (allowedTables != null) {
            for (String table : allowedTables) {
                if (table != null) {
                    table = table.toLowerCase();
                    if (table.startsWith(NEGATIVE_PREFIX)) {
                        if (this.disallowedTables == null) {
                            this.disallowedTables = new HashSet<String>();
                        }
                        this.disallowedTables.add(table.substring(NEGATIVE_PREFIX.length()));
                    } else {
                        result.add(table);
                    }
                }
            }
        }

        return !result.isEmpty() ? result : null;
    }

    public boolean shouldCreateIndexes() {
        return this.createIndexes;
    }

    public boolean usesBoundedVarchar() {
        return this.usesBoundedVarchar;
    }

    public int getMaxVarcharSize() {
        return this.maxVarcharSize;
    }

    @NotNull
    public String getVarcharSQLType() {
        return this.varcharSQLType;
    }

    @NotNull
    public String getTextSQLType() {
        return this.textSQLType;
    }

    @NotNull
    public String getTimestampSQLType() {
        return this.timestampSQLType;
    }

    @Nullable
    public String getVarcharArraySQLType() {
        return this.varcharArraySQLType;
    }

    public int getMaxTextIndexSize() {
        return this.maxTextIndexSize;
    }

    /**
     * Both parts are lowercased like the stored keys, so ("WorkItem", "Title") finds the override
     * stored as "workitem.title". The result is null when no override exists.
     */
    @Nullable
    public String getColumnSQLType(@NotNull String tableName, @NotNull String columnName) {
        String key = tableName.toLowerCase() + '.' + columnName.toLowerCase();
        return this.columnName2sqlType.get(key);
    }

    @Nullable
    public Set<String> getAllowedTables() {
        return this.allowedTables;
    }

    @Nullable
    public Set<String> getDisallowedTables() {
        return this.disallowedTables;
    }

    public boolean isAsync() {
        return this.async;
    }

    public boolean hasUserKeyword() {
        return hasUserKeyword;
    }

    public int getMaxMultiRowInsertSize() {
        return maxMultiRowInsertSize;
    }
}
