/*
 * Guice module that adds ListenerRegistration as a platform initializer and declares the listener
 * contribution set it consumes. It exposes the data service, object index, object accessor and
 * object resolver through HiveMindProvider bindings. It also binds the job context service to its
 * implementation.
 */
package com.cydevia.platform.persistence.internal.guice;

import com.google.inject.AbstractModule;
import com.cydevia.platform.guice.internal.Contributions;
import com.cydevia.platform.guice.internal.PlatformInitializer;
import com.cydevia.platform.guice.internal.hivemind.HiveMindProvider;
import com.cydevia.platform.jobs.spi.IJobContextService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.internal.JobContextService;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.IObjectIndex;

public class PersistenceModule extends AbstractModule {

    @Override
    protected void configure() {
        final Contributions<PlatformInitializer> platformInitializers = new Contributions<PlatformInitializer>(binder(),
                PlatformInitializer.class);
        // Adds ListenerRegistration to the PlatformInitializer contributions, so its run method is
        // among the platform initializers.
        platformInitializers.addBinding().to(ListenerRegistration.class);
        // ListenerRegistration injects this set, which stays empty until another module contributes to it.
        new Contributions<ListenerContribution>(binder(), ListenerContribution.class);

        bind(IDataService.class).toProvider(new HiveMindProvider<IDataService>(IDataService.class));
        bind(IObjectIndex.class).toProvider(new HiveMindProvider<IObjectIndex>(IObjectIndex.class));
        bind(IObjectAccessor.class).toProvider(new HiveMindProvider<IObjectAccessor>(IObjectAccessor.class));
        bind(IObjectResolver.class).toProvider(new HiveMindProvider<IObjectResolver>(IObjectResolver.class));
        // asEagerSingleton makes Guice create the single JobContextService instance when the
        // injector is built, not on first use.
        bind(IJobContextService.class).to(JobContextService.class).asEagerSingleton();
    }
}
