/*
 * Runs the PostgreSQL side of the main database: transactions, schema creation and teardown, roles
 * and grants, and helper function deployment. A transaction obtains a logging connection, waiting
 * while the server is unreachable, and turns off autocommit. It registers persist actions in a
 * shared set so concurrent ones skip DAOs already being handled, then sets the search path, runs
 * the action and commits or rolls back. On start it drops baseline schemas and, on reindex or
 * under tests, CYDEVIA. It then either builds CYDEVIA with its tables, DDL file and helper
 * functions, or checks the existing columns. Afterwards it creates H2-compatible functions or
 * drops non-internal ones, and sets up read-only access.
 */
package com.cydevia.platform.sql.internal.runtime;

import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.threads.ProgressMonitorContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.startup.StartupConfig;
import com.cydevia.platform.sql.internal.H2CompatibilityHelper;
import com.cydevia.platform.sql.internal.H2FunctionsLoader;
import com.cydevia.platform.sql.internal.SqlModule;
import com.cydevia.platform.sql.internal.def.ColumnDef;
import com.cydevia.platform.sql.internal.def.DBDef;
import com.cydevia.platform.sql.internal.def.DatabaseContext;
import com.cydevia.platform.sql.internal.def.PgDblink;
import com.cydevia.platform.sql.internal.def.TableDef;
import com.cydevia.platform.sql.internal.def.TableType;
import com.cydevia.platform.sql.internal.runtime.log.LoggingConnection;
import com.cydevia.platform.sql.internal.runtime.qt.H2QueryTransformer;
import com.cydevia.platform.sql.internal.runtime.txactions.PersistAction;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PostgreSQL specific code for main cydevia DB
 */
public class InternalPGDB extends InternalDatabase {

    @NotNull
    private static final Logger log = Logger.getLogger(InternalPGDB.class);

    /**
     * Passed to TableDef.createBaseline for the tables of a baseline schema.
     */
    @NotNull
    private static final String CREATE_VIEW_PROLOG = "CREATE OR REPLACE VIEW ";
    private static final String SET_SCHEMA_PROLOG = "SET search_path TO ";
    /**
     * SQLSTATE class of connection exceptions; a state starting with it triggers waiting and
     * retrying instead of failing.
     */
    @NotNull
    private static final String PG_CONNECTION_ERROR_PREFIX = "08";
    /**
     * SQLSTATE class of syntax errors and access rule violations, reported to the user through a
     * localized message.
     */
    @NotNull
    private static final String PG_SYNTAX_ERROR_PREFIX = "42";
    /**
     * Returned by getListSchemasStatement.
     */
    private static final String LIST_SCHEMA = "select schema_name from information_schema.schemata";
    private static final String CREATE_SCHEMA_PROLOG = "create schema ";
    private static final String DROP_SCHEMA_PROLOG = "drop schema ";
    /**
     * Yields a function's name and its identity argument list; the query ends at the comparison so
     * getListFunctionsStatement can append the quoted schema.
     */
    private static final String LIST_FUNCTIONS = "SELECT p.proname, pg_get_function_identity_arguments(p.oid) " +
            " FROM pg_catalog.pg_namespace n " +
            "JOIN pg_catalog.pg_proc p ON p.pronamespace = n.oid " +
            "WHERE   n.nspname = ";
    private static final String DROP_FUNCTION_PROLOG = "DROP FUNCTION IF EXISTS ";
    /**
     * Compared in upper case by isInternalFunction; functions named here survive dropFunctions,
     * which includes the DATEDIFF function and PRODUCT aggregate deployed by start.
     */
    private static final List<String> INTERNAL_FUNCTIONS = new ArrayList<>(Arrays.asList(
            "DATEDIFF",
            "LUCENE_QUERY_WITHOUT_EXPANSION",
            "LUCENE_QUERY_LIMITED_WITHOUT_EXPANSION",
            "PRODUCT_SFUNC",
            "PRODUCT"));

    /**
     * Persist actions whose transactions are running, shared across threads and guarded by
     * synchronizing on the set itself.
     */
    @NotNull
    private final Set<PersistAction> currentPersistActions = new LinkedHashSet<>();
    /**
     * When null, no Lucene full-text functions are deployed into a new CYDEVIA schema.
     */
    private final PgDblink dblink;
    /**
     * Optional H2 index database, started and shut down together with this one.
     */
    private final IInternalDatabase h2FullText;
    /**
     * Null when no H2 index database is given, in which case transformH2Query returns queries
     * unchanged.
     */
    private final H2QueryTransformer h2Transformer;

    public InternalPGDB(@NotNull DataSource defaultDS, @Nullable IInternalDatabase h2IndexDB, @Nullable PgDblink dblink) {
        super(defaultDS);
        this.h2FullText = h2IndexDB;
        this.dblink = dblink;
        h2Transformer = h2IndexDB != null ? new H2QueryTransformer(this, h2IndexDB) : null;
    }


    /**
     * The allowCDC and context arguments are not used; the action runs on the default data source.
     */
    @Override
    @Nullable
    public <T> T doInTx(@Nullable String schema, boolean allowCDC, @Nullable final String context, @NotNull ITxAction<T> txAction) {
        return doInTx(null, schema, txAction);
    }

    /**
     * The connection is closed by try-with-resources before the catch block runs, so a retry after
     * a lost connection starts on a fresh connection. Failures thrown by the action itself also
     * arrive here, after doTracked has rolled back.
     */
    @Nullable
    private <T> T doInTx(@Nullable DataSource ds, @Nullable String schema, @NotNull ITxAction<T> txAction) {
        try (   Connection conn = getConnection(ds != null ? ds : defaultDS)) {
            // With autocommit off, doTracked decides between one commit and one rollback for
            // everything the action did.
            conn.setAutoCommit(false);

            return doConnected(conn, schema, txAction);
        } catch (Exception ex) {
            if (ex instanceof SQLException) {
                SQLException sqle = (SQLException) ex;
                // connection lost: retry the whole transaction
                if (sqle.getSQLState().startsWith(PG_CONNECTION_ERROR_PREFIX)) {
                    return doInTx(ds, schema, txAction);
                }
                // Besides the SQLSTATE class, vendor codes 42000 and 42001 are also treated as
                // syntax errors and shown to the user.
                if (sqle.getSQLState().startsWith(PG_SYNTAX_ERROR_PREFIX) || sqle.getErrorCode() == 42000 || sqle.getErrorCode() == 42001) {
                    log.error(ex.getMessage(), ex);
                    throw new UserFriendlyRuntimeException(Localization.getString("core.index.message.sqlSyntaxException", new String[] { ex.getMessage() }));
                }
            }
            // Any other failure, including non-SQL exceptions from the action, is logged and
            // rethrown unchecked.
            log.error(ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Makes one attempt, then loops: it sleeps ten times for one second, retries, and repeats
     * while the failure keeps a connection-class state. A first failure of another state is not
     * logged but still leads into the wait loop; it is rethrown only when a retry fails with a
     * non-connection state.
     */
    @NotNull
    private Connection getConnection(@NotNull DataSource ds) throws SQLException {
        try {
            return new LoggingConnection("DB", ds.getConnection());
        } catch (SQLException sqle) {
            if (sqle.getSQLState().startsWith(PG_CONNECTION_ERROR_PREFIX)) {
                log.error("\n" +
                        "*******************************************************************\n" +
                        " DB CONNECTION ERROR!\n " + sqle.getLocalizedMessage() + "." + "\n" +
                        " Please check whether the postgres database server is running and external connections are possible." +
                        "\n WAITING FOR DATABASE AVAILABILITY" +
                        "\n*******************************************************************");
            }
        }
        while (true) {
            for (int i = 0; i < 10; i++) {
                try {
                    // Runs before each one-second sleep, so a cancelled progress monitor is seen
                    // while waiting.
                    ProgressMonitorContext.checkCanceled();
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag before wrapping, so code further up can still
                    // see the interruption.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Interrupted while waiting for database availability", ie);
                }
            }
            log.info("Rechecking DB connection");
            try {
                return new LoggingConnection("DB", ds.getConnection());
            } catch (SQLException sqle) {
                if (!sqle.getSQLState().startsWith(PG_CONNECTION_ERROR_PREFIX)) {
                    throw sqle;
                }
            }
        }
    }

    /**
     * Registration and pruning happen under the same lock. A second persist action therefore drops
     * DAOs already held by a running one before it joins the set. The finally block removes the
     * action even when it fails.
     */
    @Nullable
    private <T> T doConnected(@NotNull Connection conn, @Nullable String schema, @NotNull ITxAction<T> txAction) throws Exception {
        PersistAction pa = null;
        if (txAction instanceof PersistAction) {
            pa = (PersistAction) txAction;

            synchronized (currentPersistActions) {
                // skip DAOs already handled by a currently running persist action
                pa.removeDaosContainedIn(currentPersistActions);

                currentPersistActions.add(pa);
            }
        }

        try {
            return doTracked(conn, schema, txAction);
        } finally {
            if (pa != null) {
                synchronized (currentPersistActions) {
                    currentPersistActions.remove(pa);
                }
            }
        }
    }

    /**
     * The search path is set on the same connection before the action, so unqualified names inside
     * it resolve against that schema.
     */
    @Nullable
    private <T> T doTracked(@NotNull Connection conn, @Nullable String schema, @NotNull ITxAction<T> txAction) throws Exception {
        if (schema != null) {
            try (Statement st = conn.createStatement()) {
                st.executeUpdate(getSetSchemaStatement(schema));
            }
        }
        // Stays true unless run returns, so any throwable from the action, including an Error,
        // leads to rollback while it propagates.
        boolean error = true;
        try {
            T ret = txAction.run(conn);
            error = false;

            return ret;
        } finally {
            if (!error) {
                conn.commit();
            } else {
                conn.rollback();
            }
        }
    }


    @Override
    @NotNull
    public String getSetSchemaStatement(@NotNull String schema) {
        // The comparison ignores case. For example, "abc" gives "SET search_path TO abc,CYDEVIA",
        // while "cydevia" gives "SET search_path TO cydevia".
        if (!schema.toUpperCase().equals("CYDEVIA")) {
            //CYDEVIA schema must be always in search path
            return SET_SCHEMA_PROLOG + schema + "," + "CYDEVIA";
        } else {
            return SET_SCHEMA_PROLOG + schema;
        }
    }

    @Override
    @Nullable
    public <T> T searchReadOnlyDS(@Nullable DataSource ds, @Nullable String context, @NotNull ITxAction<T> txAction) {
        // Read-only searches always run with CYDEVIA as the search path, on the given data source
        // or on the default one when it is null.
        return doInTx(ds, "CYDEVIA", txAction);
    }

    /**
     * Creates the baseline schema for a revision and fills it only when it did not exist before.
     * An existing schema is left as it is, though its path is still set.
     */
    @Override
    public void createBaselineSchema(final long revision) {
        ITxAction<Void> action = new ITxAction<Void>() {
            @Override
            public Void run(@NotNull Connection conn) throws Exception {
                MeasureTime mt = new MeasureTime();

                String schema = DBDef.getBaselineSchema(revision).toLowerCase();
                boolean created = createSchemaIfNotExists(conn, schema, null);

                try (Statement st = conn.createStatement()) {
                    // Unlike getSetSchemaStatement, this puts only the baseline schema on the
                    // path, without CYDEVIA.
                    st.executeUpdate(SET_SCHEMA_PROLOG + schema);
                }

                if (created) {
                    // create protos first
                    for (TableDef td : DBDef.INSTANCE.getAllTables().values()) {
                        if (td.getType() != TableType.PROTO) {
                            continue;
                        }
                        td.createBaseline(conn, CREATE_VIEW_PROLOG, revision, schema);
                    }
                    // Second pass over the same tables handles everything that is not PROTO, after
                    // all protos exist.
                    for (TableDef td : DBDef.INSTANCE.getAllTables().values()) {
                        if (td.getType() == TableType.PROTO) {
                            continue;
                        }
                        td.createBaseline(conn, CREATE_VIEW_PROLOG, revision, schema);
                    }
                    // Read-only access is set up only for a schema filled in this call.
                    setupReadOnlyAccess(conn, schema);
                }

                if (log.isDebugEnabled()) {
                    log.debug("Baseline creation time: " + MeasureTime.getNumSeconds(mt.getElapsedTime()));
                }
                return null;
            }
        };
        // Runs without a schema, so the only search path in effect is the one the action sets.
        doInTx(null, null, action);
    }

    /**
     * Drops the revision's baseline schema with cascade when it exists; a missing schema is not an
     * error.
     */
    @Override
    public void deleteBaselineSchema(final long revision) {
        ITxAction<Void> action = new ITxAction<Void>() {
            @Override
            public Void run(@NotNull Connection conn) throws Exception {
                String schema = DBDef.getBaselineSchema(revision).toLowerCase();

                if (schemaExists(conn, schema)) {
                    try (Statement st = conn.createStatement()) {
                        st.executeUpdate(getDropSchemaStatement(schema));
                    }
                }

                return null;
            }
        };
        doInTx(null, null, action);
    }

    @Override
    @NotNull
    public String transformH2Query(@NotNull String schema, final @NotNull String h2SqlQuery) {
        // Without an H2 index database the query is returned as given.
        return h2Transformer != null ? h2Transformer.transformH2Query(schema, h2SqlQuery) : h2SqlQuery;
    }

    @Override
    @NotNull
    public Collection<IDatabase> getChildren() {
        // This database has no child databases.
        return Collections.emptyList();
    }

    @Override
    public void shutdown() {
        // Only the optional H2 index database needs shutting down here.
        if (h2FullText != null) {
            h2FullText.shutdown();
        }
    }

    /**
     * Starts the H2 index database first, inside a FULLTEXT database context, then prepares the
     * CYDEVIA schema over a connection from getConnection, so start blocks until PostgreSQL is
     * reachable.
     */
    @Override
    public void start() throws SQLException {
        if (h2FullText != null) {
            try (final DatabaseContext c = new DatabaseContext(DatabaseContext.DB.FULLTEXT)) {
                h2FullText.start();
            }
        }

        try (Connection conn = getConnection(defaultDS)) {

            // Baseline schemas are dropped on every start. CYDEVIA is dropped only on reindex or
            // under tests, so it is recreated below.
            dropBaselineSchemas(conn);

            if (StartupConfig.isReindex() || CydeviaProperties.RUNNING_FROM_TESTS) {
                dropCydeviaSchema(conn);
            }

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The drop line goes first so the written schema file rebuilds CYDEVIA from scratch.
            // The writer then collects the DDL produced while creating it.
            pw.println(String.format("drop schema if exists %s cascade;", "CYDEVIA".toLowerCase()));
            // True only when the schema did not exist; the DDL issued while creating it is written
            // to pw.
            boolean created = createSchemaIfNotExists(conn, "CYDEVIA".toLowerCase(), pw);

            if (created) {
                createTables(conn, pw);
                // Written after createTables, so the file holds the drop line, the schema creation
                // and the table DDL.
                writeSchemaFile(sw.toString());

                // These functions are deployed only with a newly created schema; an existing
                // schema keeps the ones it has.
                deployDateDiffFunction(conn);
                deployProductAggregate(conn);
                deployLuceneFullTextFunctions(conn);
            } else {
                // An existing schema is not rebuilt; its columns are compared with the definitions
                // instead.
                checkSchema(conn);
            }

            // In H2 compatibility mode the H2 functions are created. Otherwise every CYDEVIA
            // function not listed as internal is dropped.
            if (Configuration.getInstance().database().h2CompatibilityMode()) {
                createFunctions(conn);
            } else {
                dropFunctions(conn);
            }
            setupReadOnlyAccess(conn, "CYDEVIA");
        }
    }

    /**
     * Writes the SQL to "cydevia-schema.sql" in the database directory. createNewFile has no
     * effect on an existing file, and PrintWriter then truncates it. IO failures are only logged,
     * so start goes on without the file.
     */
    private void writeSchemaFile(@NotNull String sql) {
        File schemaFile = new File(SqlModule.getDatabaseDir(), String.format("%s-schema.sql", "CYDEVIA".toLowerCase()));
        try {
            schemaFile.createNewFile();
            try (PrintWriter w = new PrintWriter(schemaFile)) {
                w.println(sql);
            }
        } catch (IOException ioe) {
            log.error("Cannot write schema file", ioe);
        }
    }


    /**
     * Does nothing when no role named "external" exists.
     */
    @Override
    public void revokeExternalReadOnlyAccess(@NotNull Connection conn, @NotNull String schema) throws SQLException {
        if (existsRole(conn, "external")) {
            revokeRoleInSchema(conn, schema, "external");
            // The role itself is dropped only when the connection's catalog is named "cydevia".
            // Elsewhere only its privileges in the schema are revoked.
            if (conn.getCatalog().equals("cydevia")) {
                try (Statement st = conn.createStatement()) {
                    st.executeUpdate(String.format("drop role %s", "external"));
                }
            }
        }
    }

    /**
     * DATE_PART on the interval end minus start extracts one field. For example, 'day' with a
     * difference of 3 days 4 hours gives 3. Failures are logged and rethrown, which aborts start.
     */
    private void deployDateDiffFunction(@NotNull Connection conn) throws SQLException {
        try (Statement st = conn.createStatement()) {
            String createDateDiffStatement =
                    "CREATE OR REPLACE FUNCTION DATEDIFF(timeUnit varchar, startDate timestamp, endDate timestamp) returns double precision AS\n" +
                            "'SELECT DATE_PART($1, $3 - $2);'\n" +
                            "LANGUAGE SQL;";
            st.executeUpdate(createDateDiffStatement);
        } catch (SQLException ex) {
            log.error("Error while creating DATEDIFF function. ", ex);
            throw ex;
        }
    }

    /**
     * The aggregate starts at 1 and multiplies the state by each value, treating null as 1. For
     * example, rows 2, null and 5 give 1*2*1*5 = 10.
     */
    private void deployProductAggregate(@NotNull Connection conn) throws SQLException {
        try (Statement st = conn.createStatement()) {

            //the sfunc function which is called on each iteration
            st.executeUpdate("CREATE OR REPLACE FUNCTION CYDEVIA.PRODUCT_SFUNC(state numeric, factor numeric)\n" +
                    "returns numeric AS $$\n" +
                    "select $1 * coalesce($2,1)\n" +
                    "$$ language 'sql';");

            // The aggregate is dropped first because CREATE AGGREGATE fails on an existing one;
            // both statements are sent in one call.
            st.executeUpdate("DROP AGGREGATE IF EXISTS CYDEVIA.PRODUCT (numeric);\n" +
                    "CREATE AGGREGATE CYDEVIA.PRODUCT (\n" +
                    "sfunc = CYDEVIA.PRODUCT_SFUNC,\n" +
                    "basetype = numeric,\n" +
                    "stype = numeric,\n" +
                    "initcond = '1'\n" +
                    ");");

        } catch (SQLException ex) {
            log.error("Error while creating PRODUCT_SFUNC function and PRODUCT aggregate. ", ex);
            throw ex;
        }
    }

    /**
     * Gathers columns of every object in the lowercase CYDEVIA schema. It skips names starting
     * with "i_", ending in "_pkey" or "_seq", and the struct key type, so "orders_pkey" or
     * "i_orders" is not checked. The rest go to checkColumns.
     */
    @Override
    protected void checkSchema(@NotNull Connection conn) throws SQLException {
        Map<String, List<String>> all = getColumns(conn, "CYDEVIA".toLowerCase());
        Map<String, List<String>> existingColumns = new HashMap<>();
        for (String tableName : all.keySet()) {
            if (!tableName.startsWith("i_")
                    && !tableName.endsWith("_pkey")
                    && !tableName.endsWith("_seq")
                    && !tableName.equalsIgnoreCase(ColumnDef.STRUCT_PK_TYPE.getTypeName())) {
                existingColumns.put(tableName, all.get(tableName));
            }
        }
        checkColumns(conn, existingColumns, false);
    }

    @Override
    @NotNull
    protected String adjustName(@NotNull String name) {
        // PostgreSQL folds unquoted identifiers to lower case, so names are compared in that form.
        return name.toLowerCase();
    }

    @Override
    @NotNull
    protected Logger getLog() {
        return log;
    }

    /**
     * Existence is checked with the lowercase name, the form held in information_schema.
     */
    private void dropCydeviaSchema(@NotNull Connection conn) throws SQLException {
        if (schemaExists(conn, "CYDEVIA".toLowerCase())) {
            executeDropSchema(conn, "CYDEVIA");
        }
    }


    /**
     * Queries pg_roles with a bound parameter; any row means the role exists.
     */
    protected boolean existsRole(@NotNull Connection conn, @NotNull final String role) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("select 1 from pg_roles where rolname=?")) {
            ps.setString(1, role);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    @Override
    public void createUser(@NotNull Connection conn, @NotNull final String roleId, @Nullable final String passwd) throws SQLException {
        // A new role gets login only when a password is given. An existing role is altered to
        // login with the password only when a password is given.
        if (!existsRole(conn, roleId)) {
            String create = String.format("create role %s", roleId);
            if (passwd != null) {
                // The password goes through escapeLiteral, so it's becomes it''s inside the quoted
                // literal.
                create += String.format(" login password '%s'", escapeLiteral(passwd));
            }
            try (Statement st = conn.createStatement()) {
                st.executeUpdate(create);
            }
        } else if (passwd != null) {
            String alter = String.format("alter role %s with login password '%s'", roleId, escapeLiteral(passwd));
            try (Statement st = conn.createStatement()) {
                st.executeUpdate(alter);
            }
        }
    }

    /** Doubles single quotes so the value can be placed inside an SQL string literal. */
    @Nullable
    private static String escapeLiteral(@Nullable String value) {
        // For example, a'b becomes a''b; null is returned as null.
        return value != null ? value.replace("'", "''") : null;
    }

    /**
     * Grants schema usage, then select on each table known to DBDef, all on one Statement; the
     * first failing grant stops the rest and propagates.
     */
    @Override
    public void grantReadOnlyAccess(@NotNull Connection conn, @NotNull final String role, @NotNull final String schema) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.executeUpdate(String.format("grant usage on schema %s to %s", schema, role));
            for (TableDef td : DBDef.INSTANCE.getAllTables().values()) {
                st.executeUpdate(String.format("grant select on %s.%s to %s", schema, td.getTableName(), role));
            }
        }
    }

    /**
     * Removes the role's privileges on the schema itself and on all its tables, but keeps the
     * role.
     */
    private void revokeRoleInSchema(@NotNull Connection conn, @NotNull final String schema, @NotNull final String role) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.executeUpdate(String.format("revoke all privileges on schema %s from %s", schema, role));
            st.executeUpdate(String.format("revoke all privileges on all tables in schema %s from %s", schema, role));
        }
    }

    @Override
    @NotNull
    public String getListSchemasStatement() {
        return LIST_SCHEMA;
    }

    /**
     * Builds the statement that creates a schema, plus the struct key composite type when the name
     * is CYDEVIA in any case.
     */
    @Override
    @NotNull
    public String getCreateSchemaStatement(@NotNull String schema) {
        String sql = CREATE_SCHEMA_PROLOG + schema + ";";
        if ("CYDEVIA".equalsIgnoreCase(schema)) {
            // The composite type exists only with CYDEVIA and is dropped with it in
            // getDropSchemaStatement. For "bl" this returns just "create schema bl;".
            sql += " create type " + ColumnDef.STRUCT_PK_TYPE.getTypeName() + " as (pk bigint, ix integer);";
        }
        return sql;
    }

    /**
     * Cascade also drops the schema's contents. For "bl" this returns "drop schema bl cascade;";
     * for CYDEVIA in any case, the struct key type is dropped too.
     */
    @Override
    @NotNull
    public String getDropSchemaStatement(@NotNull String schema) {
        String sql = DROP_SCHEMA_PROLOG + schema + " cascade;";
        if ("CYDEVIA".equalsIgnoreCase(schema)) {
            sql += " drop type if exists " + ColumnDef.STRUCT_PK_TYPE.getTypeName() + " cascade;";
        }
        return sql;
    }

    /**
     * Runs the dblink's statements in order; the first failure is logged and rethrown, leaving the
     * later ones unrun.
     */
    private void deployLuceneFullTextFunctions(@NotNull Connection conn) throws SQLException {
        if (dblink != null) {
            try (Statement st = conn.createStatement()) {
                for (String fullTextCreate : dblink.getLuceneFunctionsStatements()) {
                    st.executeUpdate(fullTextCreate);
                }
            } catch (SQLException ex) {
                log.error("Error while lucene deploying full text functions. ", ex);
                throw ex;
            }
        }
    }

    /**
     * Statement failures are logged one by one and do not stop the others.
     */
    protected void createFunctions(@NotNull Connection conn) {
        executeStatements(conn, new H2FunctionsLoader().getCreateH2FunctionsStatements());
    }

    /**
     * Removes functions in CYDEVIA that isInternalFunction does not recognize, one statement per
     * overload.
     */
    protected void dropFunctions(@NotNull Connection conn) {
        executeStatements(conn, getDropFunctionsStatements(conn, "CYDEVIA"));
    }

    /**
     * Each statement gets its own Statement; a failing one is logged and skipped, so this method
     * returns normally even if all fail.
     */
    private void executeStatements(@NotNull Connection conn, @NotNull List<String> statements) {
        for (String functionStatement : statements) {
            try (Statement st = conn.createStatement()) {
                st.executeUpdate(functionStatement);
            } catch (Exception ex) {
                log.error("Error while executing statement " + functionStatement, ex);
            }
        }
    }

    /**
     * Produces one drop statement per listed function, and an empty list when listing failed.
     */
    @NotNull
    private List<String> getDropFunctionsStatements(@NotNull Connection conn, @NotNull String schema) {
        List<String> statements = new ArrayList<>();
        for (String functionHeader : listDefinedFunctions(conn, schema)) {
            statements.add(getDropFunctionStatement(schema, functionHeader));
        }
        return statements;
    }

    /**
     * Each header is the name plus identity arguments; for example, name foo with arguments "a
     * integer" gives "foo(a integer)". On an SQL failure the error is logged and the functions
     * gathered so far are returned.
     */
    @NotNull
    protected List<String> listDefinedFunctions(@NotNull Connection conn, @NotNull String schema) {
        List<String> functions = new ArrayList<>();
        try (Statement statement = conn.createStatement()) {
            try (ResultSet rs = statement.executeQuery(getListFunctionsStatement(schema))) {
                while (rs.next()) {
                    String function = rs.getString(1);
                    if (!isInternalFunction(function)) {
                        functions.add(function + "(" + rs.getString(2) + ")");
                    }
                }
            }
        } catch (SQLException ex) {
            log.error("Unable to retrieve the functions definition.", ex);
        }
        return functions;
    }

    private boolean isInternalFunction(@NotNull String function) {
        // The catalog returns folded names such as datediff, so both lists are checked against the
        // upper-cased name.
        return H2CompatibilityHelper.LUCENE_FULLTEXT_KEYWORDS.contains(function.toUpperCase()) || INTERNAL_FUNCTIONS.contains(function.toUpperCase());
    }


    @NotNull
    public String getListFunctionsStatement(@NotNull String schema) {
        // nspname holds the folded name. For example, "CYDEVIA" ends the query with "n.nspname =
        // 'cydevia';".
        return LIST_FUNCTIONS + "'" + schema.toLowerCase() + "';";
    }

    @NotNull
    public String getDropFunctionStatement(@NotNull String schema, @NotNull String functionHeader) {
        // For example, this returns "DROP FUNCTION IF EXISTS CYDEVIA.f(integer);".
        return DROP_FUNCTION_PROLOG + schema + "." + functionHeader + ";";
    }

}
