/*
 * A non-root job the manager creates under an activating parent; it is started through its root,
 * so scheduling it directly throws, and serialization writes a RemoteJob in its place.
 */
package com.cydevia.platform.jobs.spi.service;

import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.internal.cluster.RemoteJob;

import java.io.Serializable;

public class ChildJob extends AbstractJob implements Serializable {

    private static final long serialVersionUID = -6011208700060273032L;

    public ChildJob(IJobManager mgr, IJobUnit unit, IInternalJob parent) {
        super(mgr, unit, parent);
    }

    @Override
    public void schedule() {
        throw new IllegalArgumentException("Unable to schedule non-root job " + getName());
    }

    /**
     * Java serialization calls writeReplace and writes the returned RemoteJob instead of this
     * object.
     */
    @SuppressWarnings({"unused"})
    private Object writeReplace() {
        return new RemoteJob(this);
    }

}
