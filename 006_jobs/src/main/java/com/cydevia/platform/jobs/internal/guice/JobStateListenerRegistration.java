/*
 * At platform start, creates one listener from each contributed JobStateListenerContribution and
 * adds it to the job service's job manager.
 */
package com.cydevia.platform.jobs.internal.guice;

import com.cydevia.platform.guice.internal.PlatformInitializer;
import com.cydevia.platform.jobs.IJobService;

import java.util.Set;

import javax.inject.Inject;

/**
 * Registers the contributed job state listeners at the job manager.
 */
public class JobStateListenerRegistration implements PlatformInitializer {
    
    private final IJobService jobService;
    private Set<JobStateListenerContribution> listenerContributions;
    
    @Inject
    public JobStateListenerRegistration(Set<JobStateListenerContribution> listenerContributions, IJobService jobService) {
        this.listenerContributions = listenerContributions;
        this.jobService = jobService;
    }
    
    @Override
    public void run() {
        // An empty set adds nothing; each pass calls createListener, so each contribution yields a
        // new listener instance, and the job manager is fetched again for each one.
        for (JobStateListenerContribution lc : this.listenerContributions) {
            jobService.getJobManager().addJobStateListener(lc.createListener());
        }
        
    }

}
