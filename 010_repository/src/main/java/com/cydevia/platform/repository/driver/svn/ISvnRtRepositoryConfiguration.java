package com.cydevia.platform.repository.driver.svn;

import com.cydevia.platform.repository.external.IResourceTraceabilityRepositoryConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds the SVN connection settings (root URL and credentials) to the generic traceability
 * repository configuration.
 */
public interface ISvnRtRepositoryConfiguration extends IResourceTraceabilityRepositoryConfiguration {

    /** Returns svn root url. */
    @NotNull String getRootURL();

    /** Returns username/password to be used to log on to the repository. */ 
    @Nullable String getUserName();
    /**
     * Callers must handle null credentials.
     */
    @Nullable String getUserPassword();
}
