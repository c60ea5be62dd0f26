/*
 * Stands for a job whose details cannot be fetched and carries only its id. isInaccessible returns
 * true, getId returns the id, and every other IJob method throws InaccessibleJobException with
 * that id. ClusteredJobManager creates one when a cluster state change names a job that cannot be
 * found, or whose state cannot be read as ended, and passes it to listeners with a null state.
 * Being serializable, it can travel in RPC calls.
 */
package com.cydevia.platform.jobs.internal.cluster;

import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobResource;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.InaccessibleJobException;
import com.cydevia.platform.jobs.JobState;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Job instances with state that cannot be determined. Can identify jobs on other nodes
 * 
 */
public class InaccessibleJob implements IJob, Serializable {
    private static final long serialVersionUID = 1887902945166657643L;

    /**
     * The only state held, and the value every thrown exception reports.
     */
    private final String id;

    public InaccessibleJob(@NotNull
    String id) {
        this.id = id;
    }

    /**
     * Callers can test this first to avoid calling any of the members below, since each of them
     * throws.
     */
    @Override
    public boolean isInaccessible() {
        return true;
    }

    public String getId() {
        return id;
    }

    public void addJobStateListener(IJobStateListener listener) {
        throw new InaccessibleJobException(id);
    }

    public void removeJobStateListener(IJobStateListener listener) {
        throw new InaccessibleJobException(id);
    }

    public IJobManager getJobManager() {
        throw new InaccessibleJobException(id);
    }

    /**
     * Throws as well, so a list holding such a job cannot be sorted by ClusteredJobManager's
     * creation-time comparator.
     */
    public long getCreationTime() {
        throw new InaccessibleJobException(id);
    }

    public long getStartTime() {
        throw new InaccessibleJobException(id);
    }

    public long getFinishTime() {
        throw new InaccessibleJobException(id);
    }

    @Override
    public float getCompletness() {
        throw new InaccessibleJobException(id);
    }

    @Override
    public String getName() {
        throw new InaccessibleJobException(id);
    }

    @Override
    public String getNodeId() {
        throw new InaccessibleJobException(id);
    }

    @Override
    public IJobUnit getJobUnit() {
        throw new InaccessibleJobException(id);
    }

    @Override
    public IJob getParent() {
        throw new InaccessibleJobException(id);
    }

    @Override
    public List getChildren() {
        throw new InaccessibleJobException(id);
    }

    @Override
    public void schedule() {
        throw new InaccessibleJobException(id);
    }

    /**
     * Throws instead of returning a state. This is why an inaccessible job reaches listeners with
     * a null state rather than a real one.
     */
    @Override
    public JobState getState() {
        throw new InaccessibleJobException(id);
    }

    @Override
    public String getCurrentTaskName() {
        throw new InaccessibleJobException(id);
    }

    @Override
    public IJobStatus getStatus() {
        throw new InaccessibleJobException(id);
    }

    /**
     * Throws, so ClusterJobResourcesManager cannot read cluster resources from an instance of this
     * class.
     */
    @Override
    public Collection getResources() {
        throw new InaccessibleJobException(id);
    }

    @Override
    public void addResource(IJobResource resource) {
        throw new InaccessibleJobException(id);
    }

    @Override
    public int getPriority() {
        throw new InaccessibleJobException(id);
    }

    @Override
    public void setPriority(int priority) {
        throw new InaccessibleJobException(id);
    }

    @Override
    public int getWorkLength() {
        throw new InaccessibleJobException(id);
    }

    /**
     * Throws at once instead of waiting for the job to end.
     */
    @Override
    public void join() throws InterruptedException {
        throw new InaccessibleJobException(id);
    }

    @Override
    public void cancel() {
        throw new InaccessibleJobException(id);
    }

}
