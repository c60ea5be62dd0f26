/*
 * Runs database work against an embedded H2 database, with retries, a read-write lock and
 * cancellation of reads by writes. The transactional entry points (doInTx, searchReadOnlyDS,
 * createBaselineSchema and deleteBaselineSchema) pass through doInTxImpl, which retries while an
 * InterruptedStatementNotifier allows. Each attempt goes through doRepeated, which opens a logging
 * connection with auto-commit off. From there doConnected cancels or tracks read sessions,
 * doTracked takes the read or write lock, and doLocked switches schema, runs the action and
 * commits or rolls back. The lock and the set of tracked read sessions are shared by all calls on
 * one instance. The class also creates and drops baseline schemas, manages users and a read-only
 * role, and starts and shuts down the database.
 */
package com.cydevia.platform.sql.internal.runtime;

import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.sql.InterruptedStatementException;
import com.cydevia.platform.sql.internal.Credentials;
import com.cydevia.platform.sql.internal.def.DBDef;
import com.cydevia.platform.sql.internal.def.TableDef;
import com.cydevia.platform.sql.internal.def.TableType;
import com.cydevia.platform.sql.internal.fulltext.FullTextLuceneCydevia;
import com.cydevia.platform.sql.internal.runtime.log.LoggingConnection;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.h2.engine.Session;
import org.h2.tools.RunScript;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InternalH2DB extends InternalDatabase {

    @NotNull
    private static final Logger log = Logger.getLogger(InternalH2DB.class);

    @NotNull
    private static final String CREATE_VIEW_PROLOG = "CREATE VIEW IF NOT EXISTS "; //$NON-NLS-1$
    private static final String ROLE_READONLY = "ROLE_READONLY"; //$NON-NLS-1$
    private static final String SHOW_SCHEMAS = "SHOW SCHEMAS"; //$NON-NLS-1$
    private static final String CREATE_SCHEMA_PROLOG = "CREATE SCHEMA "; //$NON-NLS-1$
    private static final String SET_SCHEMA_PROLOG = "SET SCHEMA "; //$NON-NLS-1$
    private static final String ALIAS_INIT = "CREATE ALIAS IF NOT EXISTS LUCENE_QUERY_INIT FOR \"" + FullTextLuceneCydevia.class.getName() + ".init\";"+  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                                    "CALL LUCENE_QUERY_INIT();"; //$NON-NLS-1$
    private static final String DROP_SCHEMA_PROLOG = "DROP SCHEMA "; //$NON-NLS-1$

    /**
     * When set, only writes on this thread cancel tracked reads. Writes from other threads are
     * tracked like reads instead, though they still take the write lock.
     */
    @Nullable
    private static Thread license_to_kill = null;

    /**
     * Sets the designated thread and the notifier's test mode for the duration of r. Both are
     * reset in finally, even when r throws.
     */
    public static void doInTest(@NotNull Thread license_to_kill, @NotNull Runnable r) {
        InternalH2DB.license_to_kill = license_to_kill;
        InterruptedStatementNotifier.test_mode = true;
        try {
            r.run();
        } finally {
            InternalH2DB.license_to_kill = null;
            InterruptedStatementNotifier.test_mode = false;
        }
    }

    /**
     * Unwraps a LoggingConnection and reads its private "session" field by reflection. Returns
     * null unless that field holds an H2 Session, so callers use null to mean the connection has
     * no embedded session.
     */
    @Nullable
    public static Session getSession(@NotNull Connection conn) {
        if (conn instanceof LoggingConnection) {
            conn = ((LoggingConnection) conn).getDelegate();
        }
        Object session = ObjectUtils.getValue(conn, "session"); //$NON-NLS-1$
        return session instanceof Session ? (Session) session : null;
    }

    /**
     * Only logs a fatal message with the connection's url and does not throw, so start() carries
     * on afterwards.
     */
    public static void checkConnectionIsEmbedded(@NotNull Connection conn) {
        if (getSession(conn) == null) {
            if (conn instanceof LoggingConnection) {
                conn = ((LoggingConnection) conn).getDelegate();
            }
            Object url = ObjectUtils.getValue(conn, "url"); //$NON-NLS-1$
            log.fatal("Cydevia requires embedded mode when connecting to database " + url + "."); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    //------------------- finished static stuff ----------

    @NotNull
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * When false, doConnected neither cancels nor tracks any session, and only the read-write lock
     * orders the work.
     */
    private final boolean killReads;
    @NotNull
    private final Set<Session> nonSystemReadSessions = new HashSet<>();

    public InternalH2DB(@NotNull DataSource defaultDS, boolean killReads) {
        super(defaultDS);
        this.killReads = killReads;
    }

    /**
     * Uses the default data source. A null schema leaves the connection's current schema
     * unchanged.
     */
    @Override
    @Nullable
    public <T> T doInTx(@Nullable String schema, boolean write, @Nullable String sql, @NotNull ITxAction<T> txAction) {
        return doInTxImpl(null, schema, write, sql, txAction);
    }

    /**
     * A null ds falls back to the default data source in doRepeated.
     */
    @Override
    @Nullable
    public <T> T searchReadOnlyDS(@Nullable DataSource ds, @Nullable String sql, @NotNull ITxAction<T> txAction) {
        // Search reads always run in the CYDEVIA schema. They take the read lock and can be
        // cancelled by writes.
        return doInTxImpl(ds, "CYDEVIA", false, sql, txAction); //$NON-NLS-1$
    }

    @Override
    public void createBaselineSchema(long revision) {
        // Passes write as null to doInTxImpl, so this runs without the read-write lock and without
        // cancelling or tracking reads.
        ITxAction<Void> txAction = new ITxAction<Void>() {
            @Override
            public Void run(@NotNull Connection conn) throws Exception {
                MeasureTime mt = new MeasureTime();
                String schema = DBDef.getBaselineSchema(revision);
                // One script creates the schema if absent, switches the connection to it and
                // registers and calls the Lucene init alias, so the views below are created in the
                // baseline schema.
                RunScript.execute(conn, new StringReader("CREATE SCHEMA IF NOT EXISTS " + schema + ";" + //$NON-NLS-1$ //$NON-NLS-2$
                        getSetSchemaStatement(schema) + ALIAS_INIT));
                //PROTO definitions first
                for (TableDef td : DBDef.INSTANCE.getAllTables().values()) {
                    if (td.getType() == TableType.PROTO) {
                        td.createBaseline(conn, CREATE_VIEW_PROLOG, revision, schema);
                    }
                }
                //then the rest
                for (TableDef td : DBDef.INSTANCE.getAllTables().values()) {
                    if (td.getType() != TableType.PROTO) {
                        td.createBaseline(conn, CREATE_VIEW_PROLOG, revision, schema);
                    }
                }
                // The "external" login gets read-only access to the new schema only when an
                // external password is configured.
                if (Credentials.EXT_USER_PASSWD != null) {
                    grantReadOnlyAccess(conn, "external", schema); //$NON-NLS-1$
                }
                if (log.isDebugEnabled()) {
                    log.debug("Baseline creation time: " + MeasureTime.getNumSeconds(mt.getElapsedTime())); //$NON-NLS-1$
                }
                return null;
            }
        };
        // The CYDEVIA schema is set before the action runs; the script above then switches to the
        // baseline schema.
        doInTxImpl(null, "CYDEVIA", null, null, txAction); //$NON-NLS-1$
    }

    @Override
    public void deleteBaselineSchema(long revision) {
        ITxAction<Void> txAction = new ITxAction<Void>() {
            @Override
            public Void run(@NotNull Connection conn) throws Exception {
                // IF EXISTS means a revision without a baseline schema causes no error.
                RunScript.execute(conn, new StringReader(getDropSchemaStatement(DBDef.getBaselineSchema(revision))));
                return null;
            }
        };
        doInTxImpl(null, "CYDEVIA", null, null, txAction); //$NON-NLS-1$
    }

    /**
     * Retries txAction for as long as it fails with InterruptedStatementException, and lets other
     * exceptions through at once. After each interruption notifier.notify decides whether to stop.
     * With the defaults (10 attempts, 300 s), an interruption on attempt 11 after 301 s sends the
     * notification and rethrows. If KILL_AFTER_LIMIT is off, notify returns false forever and the
     * loop retries without end.
     */
    @SuppressWarnings("ThrowFromFinallyBlock")
    @Nullable
    private <T> T doInTxImpl(@Nullable DataSource ds, @Nullable String schema, @Nullable Boolean write, @Nullable String sql, @NotNull ITxAction<T> txAction) {
        InterruptedStatementNotifier notifier = new InterruptedStatementNotifier();
        int attemptNr = 1;
        while (true) {
            try {
                if (attemptNr > 1) {
                    log.info("SQL query has been interrupted, trying again, attempt number " + attemptNr //$NON-NLS-1$
                            + ", total time " + notifier.getTotalTime()); //$NON-NLS-1$
                }
                T result = doRepeated(ds, schema, write, txAction);
                if (attemptNr > 1) {
                    log.info("Attempt number " + attemptNr + " succeeded, total time " + notifier.getTotalTime()); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return result;
            } catch (InterruptedStatementException ise) {
                // These interruptions are rethrown at once: on the Lucene connection, or when
                // CompareDatabaseJobContext.isIn() is true.
                if (FullTextLuceneCydevia.getConnection() != null || CompareDatabaseJobContext.isIn()) {
                    throw ise;
                }
                // sql is passed so the notification can include the statement. Once notify returns
                // true, the last exception goes to the caller.
                if (!notifier.notify(attemptNr, sql)) {
                    attemptNr += 1;
                } else {
                    log.info("SQL query failed to finish despite of " + attemptNr + " attempts in total time " + notifier.getTotalTime()); //$NON-NLS-1$ //$NON-NLS-2$
                    throw ise;
                }
            }
        }
    }

    /**
     * Runs one attempt and translates failures. An InterruptedStatementException anywhere in the
     * cause chain is rethrown as is. H2 error 57014 becomes one, so doInTxImpl retries. H2 syntax
     * errors 42000 and 42001 become a localized user-facing exception. Any other exception,
     * runtime ones included, is logged and wrapped in a RuntimeException.
     */
    @Nullable
    private <T> T doRepeated(@Nullable DataSource ds, @Nullable String schema, @Nullable Boolean write, @NotNull ITxAction<T> txAction) {
        try {
            T result = null;
            // When FullTextLuceneCydevia has a current connection, the action runs on it
            // directly. There is no lock, schema switch, commit or read tracking.
            Connection c = FullTextLuceneCydevia.getConnection();
            if (c != null) {
                return txAction.run(c);
            }
            // Try-with-resources closes the connection even when doConnected throws. Auto-commit
            // is off so that doLocked alone decides between commit and rollback.
            try (Connection conn = new LoggingConnection("DB", (ds != null ? ds : defaultDS).getConnection())) { //$NON-NLS-1$
                conn.setAutoCommit(false);
                result = doConnected(conn, schema, write, txAction);
            }
            return result;
        } catch (Exception e) {
            InterruptedStatementException ise = (InterruptedStatementException) ExceptionUtils.findException(e, InterruptedStatementException.class);
            if (ise != null) {
                throw ise;
            }
            if (e instanceof SQLException && ((SQLException) e).getErrorCode() == 57014) {
                // Statement was canceled or the session timed out
                throw new InterruptedStatementException((SQLException) e);
            }
            if (e instanceof SQLException && (((SQLException) e).getErrorCode() == 42000 || ((SQLException) e).getErrorCode() == 42001)) {
                throw new UserFriendlyRuntimeException(Localization.getString("core.index.message.sqlSyntaxException", new String[] { e.getMessage() })); //$NON-NLS-1$
            }
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * With killReads on and a non-null write flag, this works under the set's monitor, so
     * cancelling and registering cannot interleave. A permitted write cancels all tracked reads;
     * anything else registers its own session. Cancelling happens before doTracked requests the
     * write lock. Reads holding the read lock then fail with 57014, release it and are retried by
     * doInTxImpl, which lets the write go ahead.
     */
    @Nullable
    private <T> T doConnected(@NotNull Connection conn, @Nullable String schema, @Nullable Boolean write, @NotNull ITxAction<T> txAction) throws Exception {
        Session session = null;
        if (write != null && killReads) {
            synchronized (nonSystemReadSessions) {
                if (write && (license_to_kill == null || license_to_kill == Thread.currentThread())) { //in tests only the designated thread cancels reads
                    killAllReads();
                } else {
                    session = trackReadSession(conn);
                }
            }
        }
        try {
            return doTracked(conn, schema, write, txAction);
        } finally {
            // Runs in finally, so cancelled or failed reads leave the set. A null session, meaning
            // nothing was tracked, does nothing.
            untrackReadSession(session);
        }
    }

    /**
     * Holds the selected lock for the whole of doLocked: schema switch, action, and commit or
     * rollback. A null write flag takes no lock at all.
     */
    @Nullable
    private <T> T doTracked(@NotNull Connection conn, @Nullable String schema, @Nullable Boolean write, @NotNull ITxAction<T> txAction) throws Exception {
        Lock lock = selectLock(write);
        try {
            if (lock != null) {
                lock.lock();
            }
            return doLocked(conn, schema, txAction);
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * failed stays true unless txAction returns normally, so any throwable, errors included, leads
     * to rollback and only a normal return commits. The outer finally invokes the H2 session's
     * unlockAll by reflection, so it runs even when commit or rollback throws.
     */
    @Nullable
    private <T> T doLocked(@NotNull Connection conn, @Nullable String schema, @NotNull ITxAction<T> txAction) throws Exception {
        if (schema != null) {
            RunScript.execute(conn, new StringReader(SET_SCHEMA_PROLOG + schema + ";")); //$NON-NLS-1$
        }
        try {
            boolean failed = true;
            try {
                T result = txAction.run(conn);
                failed = false;
                return result;
            } finally {
                if (!failed) {
                    conn.commit();
                } else {
                    conn.rollback();
                }
            }
        } finally {
            Session session = getSession(conn);
            if (session != null) {
                ObjectUtils.invokeMethod(Session.class, session, "unlockAll"); //$NON-NLS-1$
            }
        }
    }

    /**
     * null gives no lock, true the exclusive write lock and false the shared read lock, so reads
     * run together but never alongside a write.
     */
    @Nullable
    private Lock selectLock(@Nullable Boolean write) {
        if (write == null) {
            return null;
        }
        return write ? lock.writeLock() : lock.readLock();
    }

    /**
     * The caller must hold the set's monitor. Each session stays in the set until its own
     * doConnected untracks it in finally.
     */
    private void killAllReads() {
        for (Session session : nonSystemReadSessions) {
            log.info("Interrupting command " + session.getCurrentCommand()); //$NON-NLS-1$
            session.cancel();
        }
    }

    /**
     * The caller must hold the set's monitor. The session is returned even when it is not added,
     * and removing it later is then harmless. A null session, meaning no embedded session, is
     * never added.
     */
    @Nullable
    private Session trackReadSession(@NotNull Connection conn) {
        Session session = getSession(conn);
        ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
        // Compares the system subject's user name with the current user, so only reads by other
        // users can be cancelled.
        if (session != null && !securityService.getSubjectUser(securityService.getSystemUserSubject()).equals(securityService.getCurrentUser())) {
            //reads of the system user are never interrupted
            nonSystemReadSessions.add(session);
        }
        return session;
    }

    private void untrackReadSession(@Nullable Session session) {
        if (session != null) {
            synchronized (nonSystemReadSessions) {
                nonSystemReadSessions.remove(session);
            }
        }
    }

    /**
     * The query is returned unchanged, and the schema is ignored.
     */
    @Override
    @NotNull
    public String transformH2Query(@NotNull String schema, @NotNull String query) {
        return query;
    }

    @Override
    @NotNull
    public Collection<IDatabase> getChildren() {
        return Collections.emptyList();
    }

    /**
     * A non-blank system property is appended after a space: "COMPACT" gives "SHUTDOWN COMPACT",
     * and an unset or blank value gives plain "SHUTDOWN". A SQLException is only logged.
     */
    @Override
    public void shutdown() {
        try {
            String shutdown = StringUtils.getNullIfEmptyTrimmed(System.getProperty("com.cydevia.platform.sql.shutdownCommand")); //$NON-NLS-1$
            shutdown = shutdown == null ? "" : " " + shutdown; //$NON-NLS-1$ //$NON-NLS-2$
            defaultDS.getConnection().createStatement().execute("SHUTDOWN" + shutdown); //$NON-NLS-1$
        } catch (SQLException sqle) {
            log.error(sqle.getMessage(), sqle);
        }
    }

    /**
     * A newly created schema gets its tables. An existing one has its columns checked and its
     * baseline schemas dropped. Either way, read-only access is then set up.
     */
    @Override
    public void start() throws SQLException {
        try (Connection conn = defaultDS.getConnection()) {
            checkConnectionIsEmbedded(conn);
            boolean created = createSchemaIfNotExists(conn, "CYDEVIA".toLowerCase(), null); //$NON-NLS-1$
            if (created) {
                createTables(conn, null);
            } else {
                checkSchema(conn);
                dropBaselineSchemas(conn);
            }
            setupReadOnlyAccess(conn, "CYDEVIA"); //$NON-NLS-1$
        }
    }

    /**
     * Single quotes are doubled so the password can contain them inside the SQL literal. CREATE IF
     * NOT EXISTS followed by ALTER sets the password for both new and existing users. A null
     * password drops the user. SQL errors are logged, not thrown.
     */
    @Override
    public void createUser(@NotNull Connection conn, @NotNull String login, @Nullable String passwd) {
        try {
            if (passwd != null) {
                String escapedPasswd = passwd.replace("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
                RunScript.execute(conn, new StringReader("CREATE USER IF NOT EXISTS " + login + " PASSWORD '" + escapedPasswd + "';")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                RunScript.execute(conn, new StringReader("ALTER USER " + login + " SET PASSWORD '" + escapedPasswd + "';")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            } else {
                RunScript.execute(conn, new StringReader("DROP USER IF EXISTS " + login + ";")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Builds a list of every table, qualified by schema: for schema S with tables A and B it gives
     * "S.A, S.B". The role is created if absent, SELECT is granted to it, and the role is granted
     * to login. SQL errors are only logged.
     */
    @Override
    public void grantReadOnlyAccess(@NotNull Connection conn, @NotNull String login, @NotNull String schema) {
        StringBuilder tbls = new StringBuilder();
        for (Iterator<TableDef> i = DBDef.INSTANCE.getAllTables().values().iterator(); i.hasNext();) {
            TableDef td = i.next();
            tbls.append(schema).append(".").append(td.getTableName()); //$NON-NLS-1$
            if (i.hasNext()) {
                tbls.append(", "); //$NON-NLS-1$
            }
        }
        try {
            RunScript.execute(conn, new StringReader("CREATE ROLE IF NOT EXISTS " + ROLE_READONLY + ";")); //$NON-NLS-1$ //$NON-NLS-2$
            RunScript.execute(conn, new StringReader("GRANT SELECT ON " + tbls + " TO " + ROLE_READONLY + ";")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            RunScript.execute(conn, new StringReader("GRANT " + ROLE_READONLY + " TO " + login + ";")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Drops the "external" user through createUser with a null password. The schema argument is
     * ignored.
     */
    @Override
    public void revokeExternalReadOnlyAccess(@NotNull Connection conn, @NotNull String schema) throws SQLException {
        createUser(conn, "external", null); //$NON-NLS-1$
    }

    @Override
    protected void checkSchema(@NotNull Connection conn) throws SQLException {
        Map<String, List<String>> existingColumns = getColumns(conn, "CYDEVIA"); //$NON-NLS-1$
        this.checkColumns(conn, existingColumns, true);
    }

    /**
     * H2 stores unquoted identifiers in upper case, so "users" is compared as "USERS".
     */
    @Override
    @NotNull
    protected String adjustName(@NotNull String name) {
        return name.toUpperCase();
    }

    @Override
    @NotNull
    protected Logger getLog() {
        return log;
    }

    @Override
    @NotNull
    public String getListSchemasStatement() {
        return SHOW_SCHEMAS;
    }

    /**
     * Creates the schema, switches to it and registers the Lucene alias, the same steps used when
     * creating a baseline schema.
     */
    @Override
    @NotNull
    public String getCreateSchemaStatement(@NotNull String schema) {
        return CREATE_SCHEMA_PROLOG + schema + " ;" + getSetSchemaStatement(schema) + ALIAS_INIT ; //$NON-NLS-1$
    }

    @Override
    @NotNull
    public String getDropSchemaStatement(@NotNull String schema) {
        // For schema X this gives "DROP SCHEMA X IF EXISTS;".
        return DROP_SCHEMA_PROLOG + schema + " IF EXISTS;"; //$NON-NLS-1$
    }

    @Override
    @NotNull
    public String getSetSchemaStatement(@NotNull String schema) {
        return SET_SCHEMA_PROLOG + schema + " ;"; //$NON-NLS-1$
    }

    @Override
    protected void execute(@NotNull Connection conn, @NotNull String stmt) throws SQLException {
        RunScript.execute(conn, new StringReader(stmt));
    }
}
