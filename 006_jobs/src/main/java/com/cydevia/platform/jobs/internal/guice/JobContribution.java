/*
 * Pairs a job unit factory class with the name under which JobsRegistration registers an injected
 * instance of it in the job unit repository; both values are fixed at construction.
 */
package com.cydevia.platform.jobs.internal.guice;

import com.cydevia.platform.jobs.IJobUnitFactory;

/**
 * The job unit factory contribution.
 */
public class JobContribution {
    private final Class<? extends IJobUnitFactory> jobUnitFactoryClass;
    private final String name;
    
    public JobContribution(Class<? extends IJobUnitFactory> jobUnitFactoryClass, String name) {
        this.jobUnitFactoryClass = jobUnitFactoryClass;
        this.name = name;
    }
    
    public Class<? extends IJobUnitFactory> getJobUnitFactoryClass() {
        return jobUnitFactoryClass;
    }

    public String getName() {
        return name;
    }

}
