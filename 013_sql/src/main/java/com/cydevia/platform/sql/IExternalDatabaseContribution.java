package com.cydevia.platform.sql;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contribution to com.cydevia.platform.sql.external_databases extension point to be used as Cydevia external database.
 *
 */
public interface IExternalDatabaseContribution {
	/**
	 * @param url Database URL (non empty)
	 * @return true if this IExternalDatabaseContribution supports given URL
	 */
	public boolean matches(@NotNull String url);

	/**
	 * @param url Database URL
	 * @param user optional (may be null)
	 * @param password optional (may be null)
	 * @return DataSource (non null) for given URL and credentials
	 */
	public @NotNull DataSource createDataSource(@NotNull String url, @Nullable String user, @Nullable String password);

	/**
	 * @return true if external database can define unbounded varchar(..) columns of any length.
	 * If returning false, Cydevia will not create unbounded columns.
	 */
	public boolean allowsUnboundedVarcharType();

	/**
	 * @return Name of the type which should be used instead of varchar by database
	 */
	public @NotNull String getVarcharSQLType();
	
	/**
	 * @return Name of the type which should be used instead of text by database
	 */
	public @NotNull String getTextSQLType();

	/**
	 * @return Name of the type which should be used instead of timestamp by database
	 */
	public @NotNull String getTimestampSQLType();
	
	/**
	 * @return Name of the type which should be used instead of array by database, or null if the db does not need a replacement
	 */
	public @Nullable String getVarcharArraySQLType();

	/**
	 * @return true if USER is a keyword in the database, false otherwise
	 */
	public boolean hasUserKeyword();
}
