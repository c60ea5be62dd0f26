/*
 * Stands in the creator slot of a remote job unit when no factory with that name is registered on
 * this node. It keeps only the name, and both describing and creating a job unit throw
 * UnsupportedOperationException.
 */
package com.cydevia.platform.jobs.internal.cluster;

import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;

public class RemoteJobUnitCreator implements IJobUnitFactory {

    private final String name;
    
    public RemoteJobUnitCreator(String name) {
        this.name = name;
    }
    
    @Override
    public String getName() {
        return name;
    }

    @Override
    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        throw new UnsupportedOperationException("Not supported on current node for remote job unit factory: " + name);
    }

    @Override
    public IJobUnit createJobUnit(String name) throws GenericJobException {
        throw new UnsupportedOperationException("Not supported on current node for remote job unit factory: " + name);
    }

}
