package com.cydevia.platform.sql.internal.runtime;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Everything needed for a transaction.
 *
 * @param <T> Transaction result type.
 */
public interface ITxAction<T> {
    /**
     * Invoked to perform the transaction.
     * 
     * @param conn JDBC connection to be used by the transaction.
     * 
     * @throws Exception Implementation might throw any exception when something goes really wrong.
     */
    public @Nullable T run(@NotNull Connection conn) throws Exception;
}
