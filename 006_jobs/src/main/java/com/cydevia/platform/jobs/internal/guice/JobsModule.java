/*
 * Guice module for the jobs feature: it contributes JobsRegistration and
 * JobStateListenerRegistration as platform initializers, declares the contribution sets they
 * inject, and binds IJobService through a HiveMindProvider. Other modules add JobContribution or
 * JobStateListenerContribution bindings to supply job unit factories and listeners.
 */
package com.cydevia.platform.jobs.internal.guice;

import com.google.inject.AbstractModule;
import com.cydevia.platform.guice.internal.Contributions;
import com.cydevia.platform.guice.internal.PlatformInitializer;
import com.cydevia.platform.guice.internal.hivemind.HiveMindProvider;
import com.cydevia.platform.jobs.IJobService;

/**
 * The platform jobs module.
 * @see IJobService
 */
public class JobsModule extends AbstractModule {

    /*
     * (non-Javadoc)
     * 
     * @see com.google.inject.AbstractModule#configure()
     */
    @Override
    protected void configure() {
        Contributions<PlatformInitializer> platformInitializers = new Contributions<PlatformInitializer>(binder(), PlatformInitializer.class);
        platformInitializers.addBinding().to(JobsRegistration.class);
        platformInitializers.addBinding().to(JobStateListenerRegistration.class);
        // The registrations inject these sets, which stay empty until another module contributes to them.
        new Contributions<JobContribution>(binder(), JobContribution.class);
        new Contributions<JobStateListenerContribution>(binder(), JobStateListenerContribution.class);

        // Both registrations inject IJobService, so this binding gives them the service whose
        // repository and manager they fill.
        bind(IJobService.class).toProvider(new HiveMindProvider<IJobService>(IJobService.class));
        
    }

}
