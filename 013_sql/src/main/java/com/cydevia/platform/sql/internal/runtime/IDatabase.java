package com.cydevia.platform.sql.internal.runtime;

import java.sql.SQLException;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface to manipulate with a database.
 * 
 *
 */
public interface IDatabase {

    /**
     * Initiates new connection from DataSource and handles transaction. Usage:
     * 
     * <code>
     * IDatabase db = ...
     * List<String> al1 = db.doInTx("FUN", false, "SELECT...", new ITxAction<List<String>>() {
     *     public List<String> run(Connection conn) throws Exception {
     *         ......
     *     }
     * });
     * </code>
     * 
     * @param schema Schema name (or <code>null</code> for default schema).
     * @param write whether the query expected writes
     * @param fromH2 SQL query from H2
     * @param txAction Transaction to use.
     * @return Result of the transaction.
     */
    @Nullable
    <T> T doInTx(@Nullable String schema, boolean write, @Nullable String fromH2, @NotNull ITxAction<T> txAction);

    /**
     * Transforms query from H2 syntax to the syntax used by the database.
     * @param schema schema name
     * @param fromH2 query in H2 syntax
     * @return SQL string to be used when working with the database.
     */
    @NotNull
    String transformH2Query(@NotNull String schema, @NotNull String fromH2);

    /**
     * @return all databases wrapped by this IDatabase object, i.e. the two DBs wrapped by InternalCompositeDB
     */
    @NotNull
    Collection<IDatabase> getChildren();

    /**
     * Requests shutdown of the database.
     */
    void shutdown();

    /**
     * Call to initialize the database.
     */
    void start() throws SQLException;
}
