package com.cydevia.platform.guice.internal.hivemind;

import com.google.inject.AbstractModule;
import com.cydevia.platform.IPlatformService;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.guice.internal.Contributions;
import com.cydevia.platform.guice.internal.PlatformInitializer;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.security.ISecurityService;

/**
 * Guice module which allows injecting Cydevia platform services (in hivemind mode)
 *
 */
public class PlatformModule extends AbstractModule {
    @Override
    protected void configure() {
        // Each binding defers to the HiveMind platform lookup at injection time, so these services
        // need not exist when the injector is created.
        bind(ISecurityService.class).toProvider(new HiveMindProvider<ISecurityService>(ISecurityService.class));
        bind(IContextService.class).toProvider(new HiveMindProvider<IContextService>(IContextService.class));
        bind(ITransactionService.class).toProvider(new HiveMindProvider<ITransactionService>(ITransactionService.class));
        bind(IPlatformService.class).toProvider(new HiveMindProvider<IPlatformService>(IPlatformService.class));
        // GuicePlatform injects the set of initializers, which stays empty when no other module adds one.
        new Contributions<PlatformInitializer>(binder(), PlatformInitializer.class);
    }
}
