/*
 * Runs the start of a root job's life. schedule first activates this job and then its descendants,
 * depth-first, each under the job's subject. If one fails, the whole tree gets the failure and is
 * aborted. Otherwise the tree becomes waiting and control passes to the subclass's
 * scheduleInternal, through ClusteredJobManager's cluster resources when clustered. The work
 * directory is assigned by the job manager when the job is spawned.
 */
package com.cydevia.platform.jobs.spi.service;

import com.cydevia.cluster.ClusterService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.security.SubjectNDC;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.jobs.internal.cluster.ClusteredJobManager;

import java.io.File;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractRootJob extends AbstractJob implements IInternalRootJob {

    public AbstractRootJob(IJobManager mgr, IJobUnit unit) {
        super(mgr, unit, null);
    }

    /**
     * Returns null on success, or the first failure's status. A job is set to ACTIVATING before
     * its unit's activate() runs, so activate() can spawn children through
     * AbstractJobManager.spawnJob. The children list is read afterwards, so those new children are
     * activated too. The loop stops at the first failing child, leaving later siblings
     * unactivated.
     */
    private static JobStatus activateJob(final IInternalJob job) {    // returns non-null if error occurred
        if (job == null) {
            throw new IllegalArgumentException("job is null");
        }

        if (job.getState() != JobState.STATE_UNSCHEDULED) {
            throw new IllegalStateException("Job " + job.getName() + " was already scheduled");
        }
        try {
            try {
                SubjectNDC.doAsPrivileged(job.getSubject(), new PrivilegedExceptionAction() {
                    @Override
                    public Object run() throws Exception {
                        job.setState(JobState.STATE_ACTIVATING);
                        job.getJobUnit().activate();
                        return null;
                    }
                }, null);
            } catch (PrivilegedActionException ex) {
                // Unwraps so the status carries the exception activate() actually threw, not the
                // wrapper.
                throw ex.getCause();
            }
        } catch (Throwable e) {
            // Catches Throwable, so even an Error from activate() becomes a failed status instead
            // of escaping schedule.
            return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, job, "Aborted during activation: " + e.getMessage(), e);
        }
        for (Iterator iter = job.getChildren().iterator(); iter.hasNext(); ) {
            IInternalJob child = (IInternalJob) iter.next();
            JobStatus status = activateJob(child);
            if (status != null) {
                return status;
            }
        }
        return null;
    }

    @Override
    public void schedule() {
        // On failure, every job first gets an UNKNOWN status with the failure message, and the
        // failing job then gets its FAILED status. Only after that is the tree set to ABORTED, so
        // listeners reacting to ABORTED, such as the status-file writer, already see the status.
        final IJobStatus status = activateJob(this);
        SubjectNDC.doAsPrivileged(getSubject(), new PrivilegedAction() {
            @Override
            public Object run() {
                if (status != null) {
                    setStatusIncludingChildren(new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_UNKNOWN, null, status.getMessage(), status.getError()));
                    ((IInternalJob) status.getJob()).setStatus(status);
                    setStateIncludingChildren(JobState.STATE_ABORTED);
                } else {
                    setStateIncludingChildren(JobState.STATE_WAITING);
                    if (isCluster()) {
                        // The cast assumes that in a cluster the job service's manager is a
                        // ClusteredJobManager.
                        getClusteredJobManager().runWithClusterResources(AbstractRootJob.this, () -> scheduleInternalWithSubject());
                    } else {
                        scheduleInternalWithSubject();
                    }
                }
                return null;
            }
        }, null);
    }

    /**
     * Runs scheduleInternal under the job's subject on both paths, including when the cluster
     * manager invokes the callback.
     */
    private void scheduleInternalWithSubject() {
        SubjectNDC.doAsPrivileged(getSubject(), new PrivilegedAction() {
            @Override
            public Object run() {
                scheduleInternal();
                return null;
            }
        }, null);
    }

    private boolean isCluster() {
        ClusterService clusterService = PlatformContext.getPlatform().lookupService(ClusterService.class);
        return clusterService.isCluster();
    }

    @NotNull
    private ClusteredJobManager getClusteredJobManager() {
        IJobService jobService = PlatformContext.getPlatform().lookupService(IJobService.class);
        return (ClusteredJobManager) jobService.getJobManager();
    }

    protected abstract void scheduleInternal();

    /**
     * Null until the job manager assigns it while spawning this root job.
     */
    private File workDir = null;

    @Override
    public File getWorkDir() {
        return workDir;
    }

    @Override
    public void setWorkDir(File workDir) {
        if (workDir == null) {
            throw new IllegalArgumentException("workDir is null");
        }
        this.workDir = workDir;
    }

}
