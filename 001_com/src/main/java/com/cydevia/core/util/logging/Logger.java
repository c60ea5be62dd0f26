package com.cydevia.core.util.logging;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thin front over a log4j 1.2 logger; log4j reports the caller of these methods as the location.
 */
public final class Logger
{
    private static final String FQCN = Logger.class.getName();

    /**
     * Levels of {@link #log(int, Object)} by severity number, as in log4j 2's standard levels / 100.
     */
    private static final Level[] LEVELS = { Level.OFF, Level.FATAL, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG,
            Level.TRACE };

    @NotNull
    private final org.apache.log4j.Logger delegate;

    private Logger(@NotNull org.apache.log4j.Logger delegate)
    {
        this.delegate = delegate;
    }

    @NotNull
    public static Logger getLogger(@NotNull String name)
    {
        return new Logger(org.apache.log4j.Logger.getLogger(name));
    }

    @NotNull
    public static Logger getLogger(@NotNull Class<?> clazz)
    {
        return new Logger(org.apache.log4j.Logger.getLogger(clazz));
    }

    /**
     * @return the logger of the object's class
     */
    @NotNull
    public static Logger getLogger(@NotNull Object object)
    {
        return getLogger(object.getClass());
    }

    public boolean isDebugEnabled()
    {
        return delegate.isDebugEnabled();
    }

    public boolean isInfoEnabled()
    {
        return delegate.isInfoEnabled();
    }

    public boolean isErrorEnabled()
    {
        return delegate.isEnabledFor(Level.ERROR);
    }

    public void debug(@Nullable Object message)
    {
        delegate.log(FQCN, Level.DEBUG, message, null);
    }

    public void debug(@Nullable Object message, @Nullable Throwable t)
    {
        delegate.log(FQCN, Level.DEBUG, message, t);
    }

    public void info(@Nullable Object message)
    {
        delegate.log(FQCN, Level.INFO, message, null);
    }

    public void info(@Nullable Object message, @Nullable Throwable t)
    {
        delegate.log(FQCN, Level.INFO, message, t);
    }

    public void warn(@Nullable Object message)
    {
        delegate.log(FQCN, Level.WARN, message, null);
    }

    public void warn(@Nullable Object message, @Nullable Throwable t)
    {
        delegate.log(FQCN, Level.WARN, message, t);
    }

    public void error(@Nullable Object message)
    {
        delegate.log(FQCN, Level.ERROR, message, null);
    }

    public void error(@Nullable Object message, @Nullable Throwable t)
    {
        delegate.log(FQCN, Level.ERROR, message, t);
    }

    /**
     * Logs at a severity number: 1 fatal, 2 error, 3 warn, 4 info, 5 debug, 6 trace; numbers
     * outside that range are clamped to it.
     */
    public void log(int severity, @Nullable Object message)
    {
        delegate.log(FQCN, LEVELS[Math.max(1, Math.min(LEVELS.length - 1, severity))], message, null);
    }
}
