/*
 * Runs transactional actions against a database reached through a supplied DataSource, retrying
 * when the connection fails. doInTx opens a connection per attempt, switches off auto-commit and
 * hands it to doConnected, which runs the action and then commits or rolls back. Connection-class
 * SQL errors cause a pause and a fresh attempt. Other errors end the call with a null result.
 * shutdown sets a volatile flag that stops further retries, and start creates the tables through
 * InternalDatabase.
 */
package com.cydevia.platform.sql.internal.runtime;

import com.cydevia.platform.sql.internal.runtime.log.LoggingConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientConnectionException;
import java.util.Collection;
import java.util.Collections;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Database accessed through an externally provided DataSource.
 * 
 * This class covers creating connections and transactions, committing and rolling them back,
 * and retries actions that failed because of connection problems until shutdown is requested.
 *
 */
public class ExternalDB implements IDatabase {
    private static final Logger log = Logger.getLogger(ExternalDB.class);
    /**
     * Seconds to wait between attempts; multiplied by 1000 for Thread.sleep, giving 3000 ms.
     */
    private static final int PAUSE = 3; // Pause in seconds before retrying
    @NotNull
    private final DataSource dataSource;
    /**
     * Volatile so that a shutdown() call from another thread is seen by a retry loop already
     * running.
     */
    private volatile boolean shutdownRequested = false;

    public ExternalDB(@NotNull DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    @Nullable
    public <T> T doInTx(@Nullable String schema, boolean write, @Nullable String fromH2, @NotNull ITxAction<T> txAction) {
        // Stays null when an attempt fails with a non-connection error, so callers get null rather
        // than an exception.
        T result = null;
        boolean retry;
        do {
            retry = false;
            // Each attempt gets a new connection, so a retry never reuses a broken one; the
            // connection is closed after commit or rollback.
            try (Connection conn = new LoggingConnection("ExternalDB", dataSource.getConnection())){
                // Auto-commit is off so that doConnected alone decides between commit and
                // rollback.
                conn.setAutoCommit(false);
                result = doConnected(conn, txAction);
            } catch (SQLNonTransientConnectionException e) {
                log.error("There was a problem when processing action \""+txAction+"\", will retry after "+PAUSE+" seconds: "+e);
                retry = true;
                // An interrupt during the pause ends the loop by throwing a RuntimeException
                // instead of retrying.
                try {Thread.sleep(PAUSE*1000);} catch (InterruptedException e1) {throw new RuntimeException(e1);}
            } catch (SQLRecoverableException e) {
                log.error("There was a problem when processing action \""+txAction+"\", will retry after "+PAUSE+" seconds: "+e);
                retry = true;
                try {Thread.sleep(PAUSE*1000);} catch (InterruptedException e1) {throw new RuntimeException(e1);}
            } catch (SQLTransientConnectionException e) {
                log.error("There was a problem when processing action \""+txAction+"\", will retry after "+PAUSE+" seconds: "+e);
                retry = true;
                try {Thread.sleep(PAUSE*1000);} catch (InterruptedException e1) {throw new RuntimeException(e1);}
            } catch (Exception e) {
                log.error("Action \""+txAction+"\" failed:", e);
            }
        } while (retry && !shutdownRequested);
        return result;
    }
    
    private <T> T doConnected(@NotNull Connection conn, @NotNull ITxAction<T> txAction) throws Exception {
        // Cleared only after run returns, so any exception from the action leads to rollback and
        // then propagates to doInTx.
        boolean failed = true;
        try (ExternalDBContext ctx = new ExternalDBContext()){
             T ret = txAction.run(conn);
             failed = false;
             return ret;
        } finally {
            if (!failed) {
                conn.commit();
            } else {
                conn.rollback();
            }
        }
    }

    @Override
    @NotNull
    public String transformH2Query(@NotNull String schema, @NotNull String query) {
        // The query is returned unchanged.
        return query;
    }

    @Override
    @NotNull
    public Collection<IDatabase> getChildren() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public void shutdown() {
        shutdownRequested = true;
    }

    @Override
    public void start() throws SQLException {
        // Table creation runs inside an ExternalDBContext.
        try (ExternalDBContext ctx = new ExternalDBContext()){
            InternalDatabase.createTables(new LoggingConnection("ExternalDB", dataSource.getConnection()), null);
        }
    }

}
