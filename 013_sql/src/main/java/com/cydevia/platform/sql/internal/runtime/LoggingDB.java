/*
 * Wraps exactly one IDatabase. Each call is passed on, with timing from a MeasureTime created
 * before the delegate call and appended to the message. getChildren exposes the wrapped database
 * to code that walks the chain. Only RuntimeExceptions from a transaction are logged and rethrown;
 * an SQLException from start passes with no log line.
 */
package com.cydevia.platform.sql.internal.runtime;

import com.cydevia.core.util.MeasureTime;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Passes every call to the wrapped database and logs transactions (with their time), start and
 * shutdown; a failed transaction is logged with its query before the exception goes on.
 */
public class LoggingDB implements IDatabase
{
    @NotNull
    private static final Logger log = Logger.getLogger(LoggingDB.class);

    @NotNull
    private final IDatabase inner;

    public LoggingDB(@NotNull IDatabase inner)
    {
        this.inner = inner;
    }

    @Override
    @Nullable
    public <T> T doInTx(@Nullable String schema, boolean write, @Nullable String fromH2, @NotNull ITxAction<T> txAction)
    {
        MeasureTime mt = new MeasureTime();
        try
        {
            T result = inner.doInTx(schema, write, fromH2, txAction);
            // The level check comes first, so the message is only built when debug output is on.
            if (log.isDebugEnabled())
            {
                log.debug((write ? "write" : "read") + " transaction on " + schema + ": " + describe(fromH2, txAction) + mt);
            }
            return result;
        }
        catch (RuntimeException e)
        {
            // Logged at error whatever the debug setting, then rethrown unchanged, so callers see
            // the original exception.
            log.error("Failed " + (write ? "write" : "read") + " transaction on " + schema + ": " + describe(fromH2, txAction) + mt);
            throw e;
        }
    }

    @NotNull
    private static String describe(@Nullable String fromH2, @NotNull ITxAction<?> txAction)
    {
        // The H2 query text is preferred; without one the action's own string form describes the
        // transaction.
        return fromH2 != null ? fromH2 : String.valueOf(txAction);
    }

    @Override
    @NotNull
    public String transformH2Query(@NotNull String schema, @NotNull String fromH2)
    {
        String result = inner.transformH2Query(schema, fromH2);
        // A line is logged only when the transformation actually changed the query.
        if (log.isDebugEnabled() && !result.equals(fromH2))
        {
            log.debug("Query " + fromH2 + " transformed to " + result);
        }
        return result;
    }

    @Override
    @NotNull
    public Collection<IDatabase> getChildren()
    {
        // An immutable set holding only the wrapped database.
        return Collections.singleton(inner);
    }

    @Override
    public void shutdown()
    {
        // Logged before delegating, so the message appears even if the inner shutdown throws.
        log.info("Shutting down " + inner.getClass().getSimpleName());
        inner.shutdown();
    }

    @Override
    public void start() throws SQLException
    {
        MeasureTime mt = new MeasureTime();
        // "Started" is logged only when inner.start returns; an SQLException leaves before the log
        // line.
        inner.start();
        log.info("Started " + inner.getClass().getSimpleName() + mt);
    }
}
