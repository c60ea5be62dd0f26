/*
 * Sits between callers and a JDBC connection, holding only a name and the wrapped connection, both
 * fixed at construction. Every method forwards to the delegate with the same arguments and returns
 * its result unchanged. Before forwarding, every prepareStatement and prepareCall overload passes
 * its SQL through logSql, and commit and rollback go through log, so each line is written before
 * the delegate acts. Statements, metadata and other objects come back from the delegate unwrapped,
 * so work done through them is not logged.
 */
package com.cydevia.platform.sql.internal.runtime.log;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A JDBC connection that passes every call to the wrapped connection and logs, at debug level of
 * the "SQL_CONNECTIONS" logger, the statements it prepares and its commits and rollbacks, each line
 * prefixed with the name given.
 */
public class LoggingConnection implements Connection
{
    /**
     * One logger serves every instance, and lines tell connections apart only by their name
     * prefix, so two wrappers given the same name write lines that look the same.
     */
    @NotNull
    private static final Logger log = Logger.getLogger("SQL_CONNECTIONS");

    @NotNull
    private final String name;

    @NotNull
    private final Connection delegate;

    /**
     * Takes the wrapped connection as it is: nothing is opened or checked here, and close later
     * goes straight to this delegate.
     */
    public LoggingConnection(@NotNull String name, @NotNull Connection delegate)
    {
        this.name = name;
        this.delegate = delegate;
    }

    /**
     * @return the wrapped connection
     */
    @NotNull
    public Connection getDelegate()
    {
        // The same instance given to the constructor, so calls made on it bypass the logging.
        return delegate;
    }

    /**
     * The debug level is checked first so that the prefixed string is only built when it will be
     * written; with debug off, a prepare costs one level check.
     */
    private void logSql(String sql)
    {
        if (log.isDebugEnabled())
        {
            log.debug(name + ": " + sql);
        }
    }

    /**
     * Uses the same format as logSql, so transaction events and SQL look alike in the log: the
     * name, a colon, then the SQL or the word commit or rollback.
     */
    private void log(String what)
    {
        if (log.isDebugEnabled())
        {
            log.debug(name + ": " + what);
        }
    }

    /**
     * SQL given later to the returned Statement is never seen by this wrapper, so plain statements
     * go unlogged; only SQL passed at prepare time is logged.
     */
    @Override
    public Statement createStatement() throws SQLException
    {
        return delegate.createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        // Logged before the delegate prepares it, so a statement the driver refuses still appears
        // in the log, just ahead of the exception.
        logSql(sql);
        return delegate.prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException
    {
        logSql(sql);
        return delegate.prepareCall(sql);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException
    {
        return delegate.nativeSQL(sql);
    }

    @Override
    public void setAutoCommit(boolean p0) throws SQLException
    {
        delegate.setAutoCommit(p0);
    }

    @Override
    public boolean getAutoCommit() throws SQLException
    {
        return delegate.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException
    {
        // Written before the delegate commits, so the line appears even when the commit then
        // throws; it records the attempt, not the outcome.
        log("commit");
        delegate.commit();
    }

    @Override
    public void rollback() throws SQLException
    {
        // Logged before the attempt, as with commit.
        log("rollback");
        delegate.rollback();
    }

    @Override
    public void close() throws SQLException
    {
        delegate.close();
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return delegate.isClosed();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        return delegate.getMetaData();
    }

    @Override
    public void setReadOnly(boolean p0) throws SQLException
    {
        delegate.setReadOnly(p0);
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        return delegate.isReadOnly();
    }

    @Override
    public void setCatalog(String p0) throws SQLException
    {
        delegate.setCatalog(p0);
    }

    @Override
    public String getCatalog() throws SQLException
    {
        return delegate.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int p0) throws SQLException
    {
        delegate.setTransactionIsolation(p0);
    }

    @Override
    public int getTransactionIsolation() throws SQLException
    {
        return delegate.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        return delegate.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        delegate.clearWarnings();
    }

    @Override
    public Statement createStatement(int p0, int p1) throws SQLException
    {
        return delegate.createStatement(p0, p1);
    }

    /**
     * By JDBC, p1 and p2 are the result set type and concurrency; they are passed on untouched and
     * do not enter the log line.
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int p1, int p2) throws SQLException
    {
        logSql(sql);
        return delegate.prepareStatement(sql, p1, p2);
    }

    @Override
    public CallableStatement prepareCall(String sql, int p1, int p2) throws SQLException
    {
        logSql(sql);
        return delegate.prepareCall(sql, p1, p2);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        return delegate.getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException
    {
        delegate.setTypeMap(map);
    }

    @Override
    public void setHoldability(int p0) throws SQLException
    {
        delegate.setHoldability(p0);
    }

    @Override
    public int getHoldability() throws SQLException
    {
        return delegate.getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException
    {
        return delegate.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String p0) throws SQLException
    {
        return delegate.setSavepoint(p0);
    }

    /**
     * Rolling back to a savepoint is not logged, unlike the full rollback, so the log shows only
     * whole-transaction ends.
     */
    @Override
    public void rollback(Savepoint p0) throws SQLException
    {
        delegate.rollback(p0);
    }

    @Override
    public void releaseSavepoint(Savepoint p0) throws SQLException
    {
        delegate.releaseSavepoint(p0);
    }

    @Override
    public Statement createStatement(int p0, int p1, int p2) throws SQLException
    {
        return delegate.createStatement(p0, p1, p2);
    }

    /**
     * p3 is the holdability; the log line matches the shorter overloads, so the overloads cannot
     * be told apart in the log.
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int p1, int p2, int p3) throws SQLException
    {
        logSql(sql);
        return delegate.prepareStatement(sql, p1, p2, p3);
    }

    @Override
    public CallableStatement prepareCall(String sql, int p1, int p2, int p3) throws SQLException
    {
        logSql(sql);
        return delegate.prepareCall(sql, p1, p2, p3);
    }

    /**
     * Of the generated-keys overloads, the int form carries a flag and the array forms carry the
     * column indexes or names to return; all three log only the SQL.
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int p1) throws SQLException
    {
        logSql(sql);
        return delegate.prepareStatement(sql, p1);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] p1) throws SQLException
    {
        logSql(sql);
        return delegate.prepareStatement(sql, p1);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] p1) throws SQLException
    {
        logSql(sql);
        return delegate.prepareStatement(sql, p1);
    }

    @Override
    public Clob createClob() throws SQLException
    {
        return delegate.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException
    {
        return delegate.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException
    {
        return delegate.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException
    {
        return delegate.createSQLXML();
    }

    @Override
    public boolean isValid(int p0) throws SQLException
    {
        return delegate.isValid(p0);
    }

    @Override
    public void setClientInfo(String p0, String p1) throws SQLClientInfoException
    {
        delegate.setClientInfo(p0, p1);
    }

    @Override
    public void setClientInfo(Properties p0) throws SQLClientInfoException
    {
        delegate.setClientInfo(p0);
    }

    @Override
    public String getClientInfo(String p0) throws SQLException
    {
        return delegate.getClientInfo(p0);
    }

    @Override
    public Properties getClientInfo() throws SQLException
    {
        return delegate.getClientInfo();
    }

    @Override
    public Array createArrayOf(String p0, Object[] p1) throws SQLException
    {
        return delegate.createArrayOf(p0, p1);
    }

    @Override
    public Struct createStruct(String p0, Object[] p1) throws SQLException
    {
        return delegate.createStruct(p0, p1);
    }

    @Override
    public void setSchema(String p0) throws SQLException
    {
        delegate.setSchema(p0);
    }

    @Override
    public String getSchema() throws SQLException
    {
        return delegate.getSchema();
    }

    /**
     * Abort is not logged, so a connection ended this way leaves no transaction-end line.
     */
    @Override
    public void abort(Executor p0) throws SQLException
    {
        delegate.abort(p0);
    }

    @Override
    public void setNetworkTimeout(Executor p0, int p1) throws SQLException
    {
        delegate.setNetworkTimeout(p0, p1);
    }

    @Override
    public int getNetworkTimeout() throws SQLException
    {
        return delegate.getNetworkTimeout();
    }

    /**
     * Both wrapper queries are answered by the delegate alone and this class never reports itself,
     * so getDelegate is the direct way to reach the wrapped connection.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return delegate.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> p0) throws SQLException
    {
        return delegate.isWrapperFor(p0);
    }
}
