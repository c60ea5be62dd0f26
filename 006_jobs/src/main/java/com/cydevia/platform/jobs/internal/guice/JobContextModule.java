package com.cydevia.platform.jobs.internal.guice;

import com.cydevia.platform.jobs.spi.IJobContextService;

import com.google.inject.AbstractModule;

/**
 * Binds the job context service that the root jobs inject while no other module does: the
 * persistence part's module binds its own, so this module leaves the bundle's Guice modules when that
 * one joins.
 */
public class JobContextModule extends AbstractModule
{
    @Override
    protected void configure()
    {
        bind(IJobContextService.class).to(CurrentContextJobContextService.class);
    }
}
