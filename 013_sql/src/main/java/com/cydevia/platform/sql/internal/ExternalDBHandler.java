/*
 * Builds a database handle for an external database from configuration properties by choosing a
 * contribution registered on the external_databases extension point. getExternalDatabase reads a
 * url under a prefix chosen by isHead, asks each registered contribution whether it matches, and
 * lets the first match create the DataSource. The DataSource is wrapped in ExternalDB, then in
 * ConfiguredDB carrying the contribution's SQL type choices, then in AsyncDB when that
 * configuration reports async. Contributions are instantiated again on every lookup; nothing is
 * cached between calls.
 */
package com.cydevia.platform.sql.internal;

import com.cydevia.core.util.StringUtils;
import com.cydevia.platform.sql.IExternalDatabaseContribution;
import com.cydevia.platform.sql.internal.def.DatabaseConfig;
import com.cydevia.platform.sql.internal.runtime.AsyncDB;
import com.cydevia.platform.sql.internal.runtime.ConfiguredDB;
import com.cydevia.platform.sql.internal.runtime.ExternalDB;
import com.cydevia.platform.sql.internal.runtime.IDatabase;

import java.util.ArrayList;
import java.util.Collection;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  Class for loading external database contributions 
 */
public class ExternalDBHandler {
    @NotNull private static final Logger log = Logger.getLogger(ExternalDBHandler.class);
    
    // Private property constants
    @NotNull private static final String EXTERNAL_DB_URL = "url";
    @NotNull private static final String EXTERNAL_DB_USER = "user";
    @NotNull private static final String EXTERNAL_DB_PASSWORD = "password";

    @Nullable
    public static IDatabase getExternalDatabase(boolean isHead) {
        // With isHead, the prefix decides which url, user and password property keys are read, so
        // head and non-head setups can point at different databases.
        String configPrefix = DatabaseConfig.getConfigPrefix(false, isHead);
        String url = SqlModule.getProperty(configPrefix + EXTERNAL_DB_URL, null);
        if (url != null) {
            IExternalDatabaseContribution contrib = findExternalDBContribution(url);
            if (contrib != null) {
                // User and password pass through StringUtils.getNullIfEmptyTrimmed before reaching
                // createDataSource, whose user and password parameters accept null.
                String user = StringUtils.getNullIfEmptyTrimmed(SqlModule.getProperty(configPrefix + EXTERNAL_DB_USER, null));
                String password = StringUtils.getNullIfEmptyTrimmed(SqlModule.getProperty(configPrefix + EXTERNAL_DB_PASSWORD, null));
                DataSource ds = contrib.createDataSource(url, user, password);
                IDatabase extDB = new ExternalDB(ds);

                // The third argument is the negation of allowsUnboundedVarcharType, so a
                // contribution that allows unbounded varchar passes false. The trailing 1 and 0
                // are fixed values for every external database.
                DatabaseConfig config = new DatabaseConfig(
                    false, isHead,
                    !contrib.allowsUnboundedVarcharType(),
                    contrib.getVarcharSQLType(),
                    contrib.getTextSQLType(),
                    contrib.getTimestampSQLType(),
                    contrib.getVarcharArraySQLType(),
                    contrib.hasUserKeyword(),
                    1,
                    0);

                extDB = new ConfiguredDB(extDB, config);
                // Decided from the config built just above; when it applies, AsyncDB is the
                // outermost layer around ConfiguredDB and ExternalDB.
                if (config.isAsync()) {
                    extDB = new AsyncDB(extDB, url);
                }
                return extDB;
            }
            // Reached only when a url is configured but no contribution matches it. The method
            // then returns null, as it also does when no url property is set.
            log.error("No external database contribution found for url: " + url);
        }
        return null;
    }

    @Nullable
    private static IExternalDatabaseContribution findExternalDBContribution(@NotNull final String url) {
        // The first match wins, so when several contributions accept the same url, the result
        // depends on the order the registry returns them in.
        for (IExternalDatabaseContribution contrib : getExternalDBContributions()) {
            if (contrib.matches(url)) {
                return contrib;
            }
        }
        return null;
    }

    @NotNull
    private static Collection<IExternalDatabaseContribution> getExternalDBContributions() {
        final Collection<IExternalDatabaseContribution> contribs = new ArrayList<>();
        final IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint("com.cydevia.platform.sql" , "external_databases");
        for (IExtension extension : point.getExtensions()) {
            // Extensions that the registry marks invalid are skipped without logging.
            if (extension.isValid()) {
                for (IConfigurationElement elem : extension.getConfigurationElements()) {
                    try {
                        // Instantiates the element's class attribute and casts it to the
                        // contribution interface. A CoreException is logged and only that element
                        // is skipped, so the remaining contributions still load.
                        contribs.add((IExternalDatabaseContribution)elem.createExecutableExtension("class"));
                    } catch (CoreException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }
        return contribs;
    }

    private ExternalDBHandler() {
        //hiding constructor
    }
}
