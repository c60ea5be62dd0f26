/*
 * At platform start, gets an instance of each contributed job unit factory class from the injector
 * and registers it in the job service's job unit repository.
 */
package com.cydevia.platform.jobs.internal.guice;

import com.google.inject.Injector;
import com.cydevia.platform.guice.internal.PlatformInitializer;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnitFactory;

import java.util.Set;

import javax.inject.Inject;

public class JobsRegistration implements PlatformInitializer {

    private final Set<JobContribution> jobContributions;
    private final IJobService jobService;
    private final Injector injector;

    @Inject
    public JobsRegistration(Set<JobContribution> jobContributions, IJobService jobService, Injector injector) {
        this.jobContributions = jobContributions;
        this.jobService = jobService;
        this.injector = injector;
    }

    @Override
    public void run() {
        // The key is the contribution's name, not the factory's getName(); if two contributions
        // share a name, the one registered later replaces the other, because the repository
        // overwrites entries.
        for (JobContribution jobContribution : this.jobContributions) {
            jobService.getJobUnitRepository().registerJobUnitFactory(jobContribution.getName(),
                    (IJobUnitFactory) injector.getInstance(jobContribution.getJobUnitFactoryClass()));
        }
    }

}
