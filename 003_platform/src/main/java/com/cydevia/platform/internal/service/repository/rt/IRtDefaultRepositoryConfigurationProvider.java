package com.cydevia.platform.internal.service.repository.rt;

import com.cydevia.platform.repository.external.IResourceTraceabilityRepositoryConfiguration;

import org.jetbrains.annotations.NotNull;

/**
 * The interface contains method for providing default RT repository configuration.
 */
public interface IRtDefaultRepositoryConfigurationProvider {
    /**
     * Provides the default configuration.
     *
     * @return an instance of {@link IResourceTraceabilityRepositoryConfiguration}
     */
    @NotNull
    IResourceTraceabilityRepositoryConfiguration provide();

    /**
     * Returns converted configuration.
     *
     * @param configuration the configuration to convert
     * @return an instance of {@link IResourceTraceabilityRepositoryConfiguration}
     */
    @NotNull
    IResourceTraceabilityRepositoryConfiguration provideConverted(@NotNull IResourceTraceabilityRepositoryConfiguration configuration);
}
