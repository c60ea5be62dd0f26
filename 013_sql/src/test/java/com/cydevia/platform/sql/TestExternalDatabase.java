/*
 * Lets the SQL part open H2 databases named by URL: matches accepts a URL by its prefix,
 * createDataSource pools connections to it, and the other methods give the SQL type names for
 * varchar, text, timestamp and varchar-array columns.
 */
package com.cydevia.platform.sql;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The external database contribution of the test plug-in that ExternalDatabaseTest installs: H2 databases named by
 * a "jdbc:h2:" URL.
 */
public class TestExternalDatabase implements IExternalDatabaseContribution
{
    @Override
    public boolean matches(@NotNull String url)
    {
        // Only the prefix is checked, so any H2 URL form matches.
        return url.startsWith("jdbc:h2:");
    }

    @Override
    @NotNull
    public DataSource createDataSource(@NotNull String url, @Nullable String user, @Nullable String password)
    {
        // A null user or password is passed as an empty string.
        return JdbcConnectionPool.create(url, user != null ? user : "", password != null ? password : "");
    }

    @Override
    public boolean allowsUnboundedVarcharType()
    {
        return true;
    }

    @Override
    @NotNull
    public String getVarcharSQLType()
    {
        return "varchar";
    }

    @Override
    @NotNull
    public String getTextSQLType()
    {
        return "clob";
    }

    @Override
    @NotNull
    public String getTimestampSQLType()
    {
        return "timestamp";
    }

    @Override
    @Nullable
    public String getVarcharArraySQLType()
    {
        return "array";
    }

    @Override
    public boolean hasUserKeyword()
    {
        // False, so USER is not treated as a keyword here.
        return false;
    }
}
