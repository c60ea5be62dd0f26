/*
 * Base class for a database dialect: it keeps a default DataSource and carries out schema upkeep
 * over JDBC, while subclasses supply the SQL text for listing, creating and dropping schemas, and
 * the user and grant handling. Table setup goes over every table definition twice: the first pass
 * creates tables and their indexes, and the second adds constraints only to the tables just
 * created. Schema checking pairs getColumns, which reads JDBC metadata into a map of table to
 * uppercased column names, with checkColumns, which uses up that map and logs missing and leftover
 * tables. listSchemas lowercases every name, and schemaExists, createSchemaIfNotExists and
 * dropBaselineSchemas depend on that.
 */
package com.cydevia.platform.sql.internal.runtime;

import com.cydevia.platform.sql.internal.Credentials;
import com.cydevia.platform.sql.internal.def.DBDef;
import com.cydevia.platform.sql.internal.def.TableDef;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class InternalDatabase implements IInternalDatabase{

    /**
     * Set once by the constructor and kept for subclasses.
     */
    @NotNull
    protected final DataSource defaultDS;
    
    public InternalDatabase(@NotNull DataSource defaultDS) {
        this.defaultDS = defaultDS;
    }

    @NotNull
    protected Logger getLog() {
        // The logger is looked up on each call and is keyed to this base class, not to the
        // concrete subclass.
        return Logger.getLogger(InternalDatabase.class);
    }

    /**
     * Maps a definition's table name to the form the metadata reports; the default returns it
     * unchanged, so checkColumns matches tables only if both sides already use the same case.
     */
    @NotNull
    protected String adjustName(@NotNull String name){
        return name;
    }
    
    public static void createTables(@NotNull Connection conn,
            @Nullable PrintWriter pw) throws SQLException {
        // Holds the names of tables that create reported as newly made, so the second pass leaves
        // tables that already existed alone.
        Set<String> createdTables = new HashSet<String>();
        for (TableDef td : DBDef.INSTANCE.getAllTables().values()) {
            if (td.create(conn, pw)) {
                createdTables.add(td.getTableName());
                td.addIndexes(conn, pw);
            }
        }
        // constraints are added only after all new tables exist
        for (TableDef td : DBDef.INSTANCE.getAllTables().values()) {
            if (createdTables.contains(td.getTableName())) {
                td.addConstraints(conn, pw);
            }
        }
    }

    /**
     * Checks whether the defined DB schema matches the existing schema in the
     * database
     * 
     * @param conn
     *            connection
     * @param existingColumns
     *            The schema changes will be checked against this collection
     * @param alter
     *            passed on to the table definitions to decide whether the
     *            schema may be altered
     * @throws SQLException
     */
    protected void checkColumns(@NotNull Connection conn,
            @NotNull Map<String, List<String>> existingColumns, boolean alter)
            throws SQLException {
        for (TableDef td : DBDef.INSTANCE.getAllTables().values()) {
            String tableName = adjustName(td.getTableName());
            // remove rather than get, so whatever stays in the map is in the database but has no
            // definition. Example: definitions {A,B} and map {A,C} check A, log B as missing, and
            // report C as obsolete.
            List<String> cols = existingColumns.remove(tableName);
            if (cols != null)
                td.changedDefinition(conn, cols, alter);
            else
                getLog().error(
                        "Database schema check: missing table " + tableName);
        }
        // The caller's map is changed by this method and is left holding only the obsolete tables.
        if (!existingColumns.isEmpty()) {
            getLog().error(
                    "Database schema check: obsolete table(s) "
                            + existingColumns.keySet());
        }
    }

    @NotNull
    protected Map<String, List<String>> getColumns(@NotNull Connection conn, 
          @NotNull String schema) throws SQLException {
        Map<String, List<String>> existingColumns = new LinkedHashMap<String,List<String>>();
        // The null catalog and null patterns select every table and column in the given schema; by
        // JDBC metadata, column 3 is the table name and column 4 is the column name.
        try(ResultSet rs = conn.getMetaData().getColumns(null, schema, null, null)) {
            // column names are always uppercased so that they compare
            // consistently
            while (rs.next()) {
                // Table names stay as reported and are not uppercased, and LinkedHashMap keeps
                // tables in metadata order.
                String tableName = rs.getString(3);
                List<String> cols = existingColumns.get(tableName);
                if (cols == null)
                    existingColumns.put(tableName,
                            cols = new ArrayList<String>());
                cols.add(rs.getString(4).toUpperCase());
            }
        }
        return existingColumns;
    }

    protected void dropBaselineSchemas(@NotNull Connection conn) throws SQLException {
        for (String schema : listSchemas(conn)) {
            // The prefix is lowercased because listSchemas lowercases every name; each schema
            // starting with it is dropped.
            if (schema.startsWith("CYDEVIA_B_".toLowerCase()))
                executeDropSchema(conn, schema);
        }
    }

    protected void executeDropSchema(@NotNull Connection conn, @NotNull String schema)
            throws SQLException {
        try(Statement st = conn.createStatement()) {
            st.execute(getDropSchemaStatement(schema));
        }
    }

    @NotNull
    protected Collection<String> listSchemas(@NotNull Connection conn) throws SQLException {
        Set<String> schemas = new LinkedHashSet<String>();
        try(Statement statement = conn.createStatement()) {
            // Only the first column is read, and names are lowercased, so the set merges names
            // that differ only in case and keeps query order.
            try(ResultSet rs = statement.executeQuery(getListSchemasStatement())) {
                while (rs.next())
                    schemas.add(rs.getString(1).toLowerCase());
            }
            return schemas;
        }
    }

    protected boolean schemaExists(@NotNull Connection conn, @NotNull String schema) throws SQLException {
        // Names from listSchemas are lowercase, so the argument is lowercased before comparing.
        return listSchemas(conn).contains(schema.toLowerCase());
    }

    protected boolean createSchemaIfNotExists(@NotNull Connection conn,
            @NotNull String schema, @Nullable PrintWriter pw) throws SQLException {
        // Returns true only when the CREATE ran, and the SQL is echoed to pw only after it
        // succeeded.
        if (!schemaExists(conn, schema)) {
            String sql = getCreateSchemaStatement(schema);
            execute(conn, sql);
            if (pw != null)
                pw.println(sql);
            return true;
        }
        return false;
    }

    protected void execute(@NotNull Connection conn, @NotNull String stmt) throws SQLException {
        try(Statement st = conn.createStatement()) {
            // executeUpdate is used, so the statement must not return a result set.
            st.executeUpdate(stmt);
        }
    }

    /**
     * The read-only user is always created and granted; the external user gets access only when
     * its password is set, otherwise its access to the schema is revoked.
     */
    public void setupReadOnlyAccess(@NotNull Connection conn, @NotNull String schema) throws SQLException {
        createUser(conn, "cydevia_readonly", Credentials.RO_USER_PASSWD);
        grantReadOnlyAccess(conn, "cydevia_readonly", schema);
        if (Credentials.EXT_USER_PASSWD != null) {
            createUser(conn, "external", Credentials.EXT_USER_PASSWD);
            grantReadOnlyAccess(conn, "external", schema);
        } else {
            revokeExternalReadOnlyAccess(conn, schema);
        }
    }

    public abstract void createUser(@NotNull Connection conn, @NotNull String userName, @Nullable String password) throws SQLException;

    public abstract void grantReadOnlyAccess(@NotNull Connection conn, @NotNull String userName, @NotNull String schema) throws SQLException;

    protected abstract void checkSchema(@NotNull Connection conn) 
            throws SQLException;
    
    public abstract void revokeExternalReadOnlyAccess(@NotNull Connection conn, @NotNull String schema) throws SQLException;

    /**
     * The query's first column must hold the schema name, since listSchemas reads only column 1.
     */
    @NotNull
    abstract public String getListSchemasStatement();
    

    @NotNull
    public abstract String getCreateSchemaStatement(@NotNull String schema);

    @NotNull
    abstract public String getDropSchemaStatement(@NotNull String schema);

    @NotNull
    abstract public String getSetSchemaStatement(@NotNull String schema);

}
