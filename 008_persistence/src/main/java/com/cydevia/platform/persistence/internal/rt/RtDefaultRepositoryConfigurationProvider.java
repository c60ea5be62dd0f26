/*
 * Builds the default SVN repository configuration for resource traceability from the global
 * configuration: id "default", the repository root URL and the system user's credentials.
 * provideConverted replaces a DefaultExternalRepositoryProvider configuration with a freshly built
 * SVN one that keeps the original's id. Any other configuration is returned unchanged.
 */
package com.cydevia.platform.persistence.internal.rt;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.config.IConfiguration;
import com.cydevia.platform.internal.service.repository.rt.IRtDefaultRepositoryConfigurationProvider;
import com.cydevia.platform.persistence.internal.pe.DefaultExternalRepositoryProvider;
import com.cydevia.platform.repository.driver.svn.internal.external.SvnExternalRepositoryProvider;
import com.cydevia.platform.repository.external.IResourceTraceabilityRepositoryConfiguration;

import org.jetbrains.annotations.NotNull;

public class RtDefaultRepositoryConfigurationProvider implements IRtDefaultRepositoryConfigurationProvider {

    @NotNull
    @Override
    public IResourceTraceabilityRepositoryConfiguration provide() {

        // A new object is built on each call, so changing the id in provideConverted does not
        // affect other callers.
        SvnExternalRepositoryProvider.SvnRepositoryConfiguration configuration = new SvnExternalRepositoryProvider.SvnRepositoryConfiguration();
        configuration.setId("default");
        IConfiguration cydeviaConfiguration = Configuration.getInstance();
        configuration.setRootURL(cydeviaConfiguration.repo());
        configuration.setUserName(cydeviaConfiguration.userManagement().systemUser());
        configuration.setUserPassword(cydeviaConfiguration.userManagement().systemUserPassword());

        return configuration;
    }

    @NotNull
    @Override
    public IResourceTraceabilityRepositoryConfiguration provideConverted(@NotNull IResourceTraceabilityRepositoryConfiguration configuration) {
        if (configuration instanceof DefaultExternalRepositoryProvider.DefaultRepositoryConfiguration) {
            IResourceTraceabilityRepositoryConfiguration convertedConfiguration = provide();
            // Overwrites the "default" id set by provide, so the converted configuration still
            // matches the original's id.
            convertedConfiguration.setId(configuration.getId());
            return convertedConfiguration;
        }

        return configuration;
    }
}
