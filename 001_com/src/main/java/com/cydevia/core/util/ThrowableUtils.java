package com.cydevia.core.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for rethrowing, tracing and serializing throwables.
 */
public final class ThrowableUtils
{
    private ThrowableUtils()
    {
    }

    /**
     * Thrown after a call that never returns normally, so the compiler sees the method end.
     */
    public static class UnreachableStatementError extends Error
    {
        private static final long serialVersionUID = 1L;

        public UnreachableStatementError()
        {
            super("This statement should not be reached");
        }
    }

    /**
     * Throws t itself when it is unchecked (a RuntimeException or an Error), otherwise the given
     * wrapper. Never returns normally.
     */
    public static void rethrowAsUnchecked(@NotNull Throwable t, @NotNull RuntimeException wrapper)
    {
        if (t instanceof RuntimeException)
        {
            throw (RuntimeException) t;
        }
        if (t instanceof Error)
        {
            throw (Error) t;
        }
        throw wrapper;
    }

    /**
     * A throwable that is not thrown, only carrying the current stack trace for a log message.
     */
    @NotNull
    public static Throwable getTrace()
    {
        return new Throwable("Stack trace");
    }

    /**
     * Returns t when it and its causes can be serialized. Otherwise returns a copy in which each
     * throwable of the chain is replaced by a {@link SerializableThrowable} with the same
     * message, class name and stack trace. Null gives null.
     */
    @Nullable
    public static Throwable makeSerializable(@Nullable Throwable t)
    {
        if (t == null || ObjectMarshaller.isSerializable(t))
        {
            return t;
        }
        Throwable copy = new SerializableThrowable(t.getClass().getName(), t.getMessage(), makeSerializable(t.getCause() != t ? t.getCause() : null));
        copy.setStackTrace(t.getStackTrace());
        return copy;
    }

    /**
     * Stand-in for a throwable that cannot be serialized, printed like the original.
     */
    public static class SerializableThrowable extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        @NotNull
        private final String originalClassName;

        public SerializableThrowable(@NotNull String originalClassName, @Nullable String message, @Nullable Throwable cause)
        {
            super(message, cause);
            this.originalClassName = originalClassName;
        }

        @Override
        public String toString()
        {
            String message = getLocalizedMessage();
            return message != null ? originalClassName + ": " + message : originalClassName;
        }
    }
}
