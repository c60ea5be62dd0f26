/*
 * Keeps job unit factories by name in one map, with every read and write synchronized on that map
 * so callers on different threads see consistent contents.
 */
package com.cydevia.platform.jobs.internal.service;

import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IJobUnitRepository;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class JobUnitRepository implements IJobUnitRepository {

    // name -> IJobUnitFactory
    private Map factories = new HashMap();

    /* (non-Javadoc)
     * @see com.cydevia.platform.jobs.IJobUnitRepository#getJobUnitFactory(java.lang.String)
     */
    @Override
    public IJobUnitFactory getJobUnitFactory(String name) {
        // A null name is rejected here rather than passed to the map.
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        IJobUnitFactory factory;
        synchronized (factories) {
            // Returns null for a name that was never registered or has since been unregistered.
            factory = (IJobUnitFactory) factories.get(name);
        }
        return factory;
    }

    /* (non-Javadoc)
     * @see com.cydevia.platform.jobs.IJobUnitRepository#getAvailableFactoryNames()
     */
    @Override
    public Collection getAvailableFactoryNames() {
        Collection collection;
        synchronized (factories) {
            // The keys are copied under the lock, so the returned collection is a snapshot that
            // later registrations do not change and that callers cannot modify.
            collection = Collections.unmodifiableCollection(new HashSet(factories.keySet()));
        }
        return collection;
    }

    /* (non-Javadoc)
     * @see com.cydevia.platform.jobs.IJobUnitRepository#registerJobUnitFactory(java.lang.String, com.cydevia.platform.jobs.IJobUnitFactory)
     */
    @Override
    public void registerJobUnitFactory(String name, IJobUnitFactory factory) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (factory == null) {
            throw new IllegalArgumentException("factory is null");
        }
        synchronized (factories) {
            // A second registration under the same name replaces the earlier factory.
            factories.put(name, factory);
        }
    }

    /* (non-Javadoc)
     * @see com.cydevia.platform.jobs.IJobUnitRepository#unregisterJobUnitFactory(java.lang.String)
     */
    @Override
    public void unregisterJobUnitFactory(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        synchronized (factories) {
            // Removing a name that is not present does nothing.
            factories.remove(name);
        }
    }
}
