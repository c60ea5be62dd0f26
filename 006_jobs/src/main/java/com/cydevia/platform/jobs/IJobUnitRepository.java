package com.cydevia.platform.jobs;

import java.util.Collection;

/**
 * Holder and access point for existing job factories
 */
public interface IJobUnitRepository {
    IJobUnitFactory getJobUnitFactory(String jobType);

    Collection getAvailableFactoryNames();

    /**
     * Register a job factory.
     * Should not throw exception if the name already exists. A new factory should replace
     * the existing one
     *
     * @param name
     * @param instance
     */
    void registerJobUnitFactory(String name, IJobUnitFactory instance);

    /**
     * Deregister a job factory.
     * Should not throw exception if the name does not exist.
     *
     * @param name the name to unregister
     */
    void unregisterJobUnitFactory(String name);
}
