/*
 * Binds the repository configuration service interface in Guice to a HiveMindProvider built for
 * that interface, so every injection of it is served by that provider.
 */
package com.cydevia.platform.repository.internal.guice;

import com.google.inject.AbstractModule;
import com.cydevia.platform.guice.internal.hivemind.HiveMindProvider;
import com.cydevia.platform.repository.config.IRepositoryConfigService;

public class RepositoryModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(IRepositoryConfigService.class).toProvider(new HiveMindProvider(IRepositoryConfigService.class));
    }
}
