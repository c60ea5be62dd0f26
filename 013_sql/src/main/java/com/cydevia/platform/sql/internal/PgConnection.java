/*
 * Works out the JDBC URLs and login of the head and history PostgreSQL databases and hands out
 * pooled data sources for them. The constructor reads the database configuration once. When
 * internalPG is set, in the form user:password@server, both URLs are built from its server part.
 * Otherwise the configured head and history URLs are taken as they are. Each data-source getter
 * then builds a new pool in two steps: the instance createPGDataSource picks the user and
 * password, and the static overload logs the URL without its query and creates the pool.
 */
package com.cydevia.platform.sql.internal;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.config.IDatabaseConfiguration;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.internal.StartupException;
import com.cydevia.platform.sql.internal.def.DatabaseConfig;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.postgresql.ds.PGPoolingDataSource;

public class PgConnection {

    @NotNull
    private static final Logger log = Logger.getLogger(PgConnection.class);

    @NotNull
    private static final String INTERNAL_DB_USER = "user";

    @NotNull
    private static final String INTERNAL_DB_PASSWORD = "password";

    /**
     * Raw internalPG value; when it is non-null it also supplies the login for every pool that is
     * not read-only.
     */
    @Nullable
    private final String pgConnString;

    /**
     * Taken straight from the configuration when internalPG is unset, so it may be null.
     */
    @Nullable
    private final String headUrl;

    @Nullable
    private final String historyUrl;

    public PgConnection() {
        IDatabaseConfiguration config = Configuration.getInstance().database();
        pgConnString = config.internalPG();
        if (pgConnString == null) {
            historyUrl = config.internalHistoricalDBUrl();
            headUrl = config.internalHeadDBUrl();
        } else {
            String[] pgConnSplit = ObjectUtils.notNull(pgConnString).split("@");
            if (pgConnSplit.length > 1 && pgConnSplit[0].split(":").length > 1) {
                String serverPart = pgConnSplit[1];
                historyUrl = "jdbc:postgresql://" + serverPart + "/" + SqlModule.DB_NAME_HISTORY;
                headUrl = "jdbc:postgresql://" + serverPart + "/" + SqlModule.DB_NAME;
            } else {
                // A bad value stops startup: the error is logged and StartupException leaves the
                // constructor, and with it SqlModule.configure, before any database is set up.
                log.error("" + pgConnString + " has an invalid value for property "
                        + "\"com.cydevia.platform.internalPG\"");
                throw new StartupException("" + pgConnString + " has an invalid value for Cydevia property "
                        + "\"com.cydevia.platform.internalPG\". Please change it or Cydevia cannot start!");
            }
        }
    }

    @Nullable
    public String getHeadUrl() {
        return headUrl;
    }

    @Nullable
    public String getHistoryUrl() {
        return historyUrl;
    }

    /**
     * True only when the head URL starts with jdbc:postgresql:. SqlModule uses this to choose
     * PostgreSQL or H2 for the head database.
     */
    public boolean isHeadUrlPG() {
        return SqlModule.isPG(headUrl);
    }

    public boolean isHistoricalUrlPG() {
        return SqlModule.isPG(historyUrl);
    }

    /**
     * Pool that is not read-only. Its login comes from internalPG if that is set, else from the
     * URL query, and any part still missing comes from the history system property.
     */
    @NotNull
    public DataSource getHistoryDataSource() {
        return createPGDataSource(ObjectUtils.notNull(getHistoryUrl()), false, false);
    }

    @NotNull
    public DataSource getHeadDataSource() {
        return createPGDataSource(ObjectUtils.notNull(getHeadUrl()), true, false);
    }

    /**
     * Same URL as getHeadDataSource, but logged in with the fixed read-only account.
     */
    @NotNull
    public DataSource getHeadReadOnlyDataSource() {
        return createPGDataSource(ObjectUtils.notNull(getHeadUrl()), true, true);
    }

    /**
     * Credential precedence: read-only always uses the fixed cydevia_readonly account. Otherwise
     * the internalPG login is used, or failing that the URL's "user" and "password" parameters.
     * Anything still null falls back to a system property.
     */
    @NotNull
    private DataSource createPGDataSource(@NotNull String pgUrl, boolean forHead, boolean readOnly) {
        String[] outsideUrlRef = new String[1];
        String pgUser = null;
        String pgPassword = null;

        if (!readOnly) {
            if (pgConnString != null) {
                String[] pgConnSplit = pgConnString.split("@");
                if (pgConnSplit.length > 1 && pgConnSplit[0].split(":").length > 1) {
                    String loginPart = pgConnSplit[0];
                    String[] credentials = loginPart.split(":");
                    pgUser = credentials[0];
                    pgPassword = credentials[1];
                }
            } else {
                // Without internalPG the login is read from the URL query, e.g.
                // "...?user=u&password=p" gives u and p. A missing parameter leaves null, which
                // the property fallback below then fills.
                Map<String, String> params = getConnectionParams(ObjectUtils.notNull(pgUrl));
                pgUser = params.get(INTERNAL_DB_USER);
                pgPassword = params.get(INTERNAL_DB_PASSWORD);
            }
        } else {
            pgUser = "cydevia_readonly";
            pgPassword = Credentials.RO_USER_PASSWD;
        }

        // The fallback reads the key of the database's own prefix, e.g. with SqlModule's prefix
        // "com.cydevia.platform.sql.internalDB.historical.user" for history.
        return createPGDataSource(ObjectUtils.notNull(pgUrl), forHead ? SqlModule.DB_NAME
                : SqlModule.DB_NAME_HISTORY, true, pgUser == null ? getInternalDBProperty(forHead,
                INTERNAL_DB_USER) : pgUser, pgPassword == null ? getInternalDBProperty(forHead,
                        INTERNAL_DB_PASSWORD) : pgPassword, outsideUrlRef);
    }

    /**
     * Builds a new PGPoolingDataSource on every call, so each getter returns a separate pool. A
     * null user or password is simply not set. With logUrl, the full URL, query included, is also
     * stored in outsideUrlRef[0] when an array is given.
     */
    @NotNull
    private static DataSource createPGDataSource(@NotNull String dbUrl, @NotNull String dbName, boolean logUrl,
            @Nullable String user, @Nullable String passwd, @Nullable String[] outsideUrlRef) {
        if (logUrl) {
            // the query part may carry the user and password, so it is left out of the log
            String loggedUrl = dbUrl.indexOf('?') > -1 ? dbUrl.substring(0, dbUrl.indexOf('?')) : dbUrl;
            log.info("JDBC url of database '" + dbName + "' is: " + loggedUrl);
            if (outsideUrlRef != null) {
                outsideUrlRef[0] = dbUrl;
            }
        }

        PGPoolingDataSource source = new PGPoolingDataSource();
        source.setUrl(dbUrl);
        if (user != null) {
            source.setUser(user);
        }
        if (passwd != null) {
            source.setPassword(passwd);
        }
        return source;
    }

    /**
     * Reads the system property PROPERTY_PREFIX + head-or-history prefix + property through
     * SqlModule.getProperty. A blank value counts as absent and yields null.
     */
    @Nullable
    private static String getInternalDBProperty(boolean isHead, @NotNull String property) {
        return SqlModule.getProperty(getInternalDBPrefix(isHead) + property, null);
    }

    @NotNull
    private static String getInternalDBPrefix(boolean isHead) {
        return DatabaseConfig.getConfigPrefix(true, isHead);
    }

    /**
     * Splits the URL query into name-value pairs and keeps only pairs with exactly one '='. For
     * example, "a=1&b&c=2=3" yields just a=1, and a later duplicate name overwrites an earlier
     * one. A URL without '?' gives an empty map.
     */
    @NotNull
    private Map<String, String> getConnectionParams(@NotNull String pgUrl) {
        Map<String, String> params = new HashMap<>();
        int paramStart = pgUrl.indexOf("?");
        if (paramStart > -1 && pgUrl.length() >= paramStart + 1) {
            String paramsPart = pgUrl.substring(paramStart + 1);
            String[] parameters = paramsPart.split("&");
            for (String param : parameters) {
                String[] value = param.split("=");
                if (value.length == 2) {
                    params.put(value[0], value[1]);
                }
            }
            return params;
        } else {
            return params;
        }
    }
}
