/*
 * Extends a local job manager across a cluster when the ClusterService reports one. getJobs,
 * getRootJobs and getJob merge the local answer with RPC calls to every other active node, and
 * calls on a RemoteJob are sent to that job's node. In cluster mode the constructor wires state in
 * both directions: local state changes are written to the cluster job feed, and changes read from
 * the feed become events for listeners registered here. When a job ends or cannot be reached, its
 * resources are released through ClusterJobResourcesManager. Listeners are kept in one map keyed
 * by job id, with the null key holding listeners for all jobs.
 */
package com.cydevia.platform.jobs.internal.cluster;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.jobs.ClusterJobListener;
import com.cydevia.cluster.rpc.IAccessor;
import com.cydevia.cluster.rpc.RPC;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.JobState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClusteredJobManager implements IJobManager {
    /**
     * Serializable handle given to createRPC. On the receiving node it looks up the job service
     * and returns that node's local manager, so a remote getJobs answers with that node's own jobs
     * instead of fanning out to the cluster again. The cast assumes the node's manager is a
     * ClusteredJobManager.
     */
    private static class JobManagerAccessor implements IAccessor<IJobManager> {
        private static final long serialVersionUID = 4449522770224517160L;

        @NotNull
        public IJobManager getInstance() {
            IJobService js = (IJobService) PlatformContext.getPlatform().lookupService(IJobService.class);
            return ((ClusteredJobManager)js.getJobManager()).getLocalJobManager();
        }
    }

    @NotNull
    private static final Logger clusterLog = Logger.getLogger(ClusteredJobManager.class.getName() + ".cluster");

    private final IJobManager localJobManager;
    private final ClusterService clusterService;
    /**
     * Created only in cluster mode; it stays null otherwise.
     */
    private RPC rpc;

    /**
     * Keys are RemoteJob ids for per-job listeners and null for listeners on all jobs; HashMap
     * accepts a null key. Access is guarded by synchronizing on the map itself.
     */
    @NotNull
    private final Map<String, List<IJobStateListener>> listeners = new HashMap<String, List<IJobStateListener>>();

    /**
     * Created only in cluster mode, so runWithClusterResources relies on cluster mode.
     */
    private ClusterJobResourcesManager jobResourcesManager;

    public ClusteredJobManager(IJobManager localJobManager, ClusterService service) {
        this.localJobManager = localJobManager;
        this.clusterService = service;

        if (clusterService.isCluster()) {
            this.jobResourcesManager = new ClusterJobResourcesManager(this);
            this.rpc = clusterService.createRPC(new JobManagerAccessor());

            localJobManager.addJobStateListener(new IJobStateListener() {

                @Override
                public void stateChanged(IJob job, JobState state) {
                    if (job != null) {
                        // Enum.valueOf needs the JobState name to match a JobStatus constant
                        // exactly; otherwise it throws IllegalArgumentException.
                        ClusterJobListener.JobStatus stateEnum = ClusterJobListener.JobStatus.valueOf(state.getName());
                        clusterService.jobs().writeJobChange(job.getId(), stateEnum);
                    }
                }
            });
            
            clusterService.jobs().addJobsListener(new ClusterJobListener() {

                @Override
                public void stateChanged(@NotNull String jobId, @NotNull JobStatus status) {
                    if (clusterLog.isDebugEnabled()) {
                        clusterLog.debug(new StringBuilder("stateChanged: jobId=").append(jobId).append(", status=")
                                .append(status).toString());
                    }
                    // Outcomes: a job that cannot be found becomes an InaccessibleJob with a null
                    // state. With UNKNOWN status, a job found finished or aborted keeps its real
                    // object and state. Any other UNKNOWN case, including a state read that fails,
                    // becomes an InaccessibleJob with a null state. Any other status is converted
                    // by name through JobState.fromString.
                    JobState jobState = null;
                    IJob job = getEventJob(jobId);

                    if (job != null) {
                        if (status == JobStatus.UNKNOWN) {
                            jobState = getEventJobState(job);
                            if (jobState == JobState.STATE_ABORTED || jobState == JobState.STATE_FINISHED) {
                                // Keep the original job so that listeners can analyze its final state
                            } else {
                                jobState = null;
                                job = new InaccessibleJob(jobId);
                            }
                        } else {
                            jobState = JobState.fromString(status.toString());
                        }
                    } else {
                        job = new InaccessibleJob(jobId);
                    }

                    // A null state also releases resources, so an unreachable job cannot keep
                    // waiting jobs blocked forever.
                    if (jobState == JobState.STATE_FINISHED || jobState == JobState.STATE_ABORTED || jobState == null) {
                        // Releasing resources held by the finished or inaccessible job
                        jobResourcesManager.releaseJobResources(jobId);
                    }
                    // Listeners receive a null state whenever the job could not be reached.
                    fireJobEvent(job, jobState);
                }

                @Nullable
                private IJob getEventJob(@NotNull String jobId) {
                    try {
                        IJob job = getJob(jobId);
                        if (job != null) {
                            return job;
                        } else {
                            clusterLog.error(String.format("Job %s cannot be found on any node in cluster.", jobId));
                        }
                    } catch (Exception e) {
                        clusterLog.error(String.format("Job %s cannot be found", jobId), e);
                    }
                    return null;
                }

                @Nullable
                private JobState getEventJobState(@NotNull IJob job) {
                    try {
                        return job.getState();
                    } catch (Exception e) {
                        clusterLog.error(String.format("Cannot get state of job %s", job.getId()), e);
                    }
                    return null;
                }
            });
        }
    }

    public IJobManager getLocalJobManager() {
        return localJobManager;
    }

    public ClusterService getClusterService() {
        return clusterService;
    }

    /**
     * Returns false when no cluster service was given, not only when the service reports a single
     * node.
     */
    private boolean isCluster() {
        if (getClusterService() != null) {
            if (getClusterService().isCluster()) {
                return true;
            }
        }
        return false;
    }

    public IJob spawnJob(IJobUnit unit, IJob parent) throws GenericJobException {
        return localJobManager.spawnJob(unit, parent);
    }

    /**
     * Calls rpc.invoke directly rather than rpcOnNode, so a RuntimeException from any node reaches
     * the caller.
     */
    public List getJobs() {
        List<IJob> result = new ArrayList<IJob>(localJobManager.getJobs());
        if (isCluster()) {
            for (ClusterNode node : getClusterService().info().getActiveNodesExceptThisOne()) {
                result.addAll((List<IJob>)rpc.invoke(node, "getJobs", null));
            }
            // Sorted by creation time only in cluster mode; otherwise the list keeps the local
            // manager's order.
            sortJobs(result);
            return result;
        }
        return result;
    }

    @Nullable
    private List rpcOnNode(@NotNull ClusterNode node, @NotNull String method, @Nullable Object[] args) {
        try {
            return (List) rpc.invoke(node, method, args);
        } catch (RuntimeException e) {
            clusterLog.error(
                    new StringBuilder("An error occured while getting the list of jobs from ").append(node.getNodeId())
                            .append(". Perhaps node is unavailable.").toString(), e);
            return Collections.EMPTY_LIST;
        }
    }

    public List getRootJobs() {
        List<IJob> result = new ArrayList<IJob>(localJobManager.getRootJobs());
        if (isCluster()) {
            for (ClusterNode node : getClusterService().info().getActiveNodesExceptThisOne()) {
                result.addAll(rpcOnNode(node, "getRootJobs", null));
            }

            sortJobs(result);
            return result;
        }
        return result;
    }

    /**
     * Checks local jobs first, then asks the other nodes in the order returned, stopping at the
     * first non-null answer.
     */
    public IJob getJob(String id) {
        IJob job = localJobManager.getJob(id);
        if (job == null) {
            if (isCluster()) {
                for (ClusterNode node : getClusterService().info().getActiveNodesExceptThisOne()) {
                    job = (IJob) rpc.invoke(node, "getJob", new Object[] { id });
                    if (job != null) {
                        break;
                    }
                }
            }
        }
        return job;
    }

    @Nullable
    public IJobUnit getJobUnit(@NotNull
    String id, boolean simpleProxy) {
        // Only jobs held by this node are found; for any other id this returns null.
        IJob job = localJobManager.getJob(id);
        return (job != null) ? new RemoteJobUnitProxyBuilder(job.getJobUnit(), simpleProxy).getProxy() : null;
    }

    public void finalizeFinishedRootJob(IJob job) {
        // A RemoteJob is handled by its own node through RPC; any other job is finalized by the
        // local manager.
        if (job instanceof RemoteJob) {
            rpc.invoke(((RemoteJob)job).getNode(), "finalizeFinishedRootJob", new Object[] { job });
        } else {
            localJobManager.finalizeFinishedRootJob(job);
        }
    }

    public void removeFinishedRootJob(IJob job) {
        if (job instanceof RemoteJob) {
            rpc.invoke(((RemoteJob)job).getNode(), "removeFinishedRootJob", new Object[] { job });
        } else {
            localJobManager.removeFinishedRootJob(job);
        }
    }
    
    @Override
    public boolean isRootJobPrioritySupported() {
        return localJobManager.isRootJobPrioritySupported();
    }

    public void addJobStateListener(IJob job, IJobStateListener listener) {
        if (job instanceof RemoteJob) {
            RemoteJob rJob = (RemoteJob) job;
            String jobId = rJob.getId();
            // The put after get stores a newly created list; when the list already exists it just
            // writes back the same list. Listeners on local jobs go to the local manager instead.
            synchronized (listeners) {
                List<IJobStateListener> jobListeners = listeners.get(jobId);
                if (jobListeners == null) {
                    jobListeners = new LinkedList<IJobStateListener>();
                }
                jobListeners.add(listener);
                listeners.put(jobId, jobListeners);
            }
        } else {
            localJobManager.addJobStateListener(job, listener);
        }
    }

    public void removeJobStateListener(IJob job, IJobStateListener listener) {
        if (job instanceof RemoteJob) {
            synchronized (listeners) {
                List<IJobStateListener> jobListeners = listeners.get(job.getId());
                if (jobListeners != null) {
                    jobListeners.remove(listener);
                }
            }
        } else {
            localJobManager.removeJobStateListener(job, listener);
        }
    }

    /**
     * In cluster mode, listeners on all jobs are held under the null key and called only from
     * fireJobEvent; they are not registered with the local manager.
     */
    public void addJobStateListener(IJobStateListener listener) {
        if (isCluster()) {
            synchronized (listeners) {
                List<IJobStateListener> globalListeners = listeners.get(null);
                if (globalListeners == null) {
                    globalListeners = new LinkedList<IJobStateListener>();
                }
                globalListeners.add(listener);
                listeners.put(null, globalListeners);
            }
        } else {
            localJobManager.addJobStateListener(listener);
        }
    }

    public void removeJobStateListener(IJobStateListener listener) {
        if (isCluster()) {
            synchronized (listeners) {
                List<IJobStateListener> globalListeners = listeners.get(null);
                if (globalListeners != null) {
                    globalListeners.remove(listener);
                }
            }
        } else {
            localJobManager.removeJobStateListener(listener);
        }
    }

    public Collection<IJobStateListener> getListeners(IJob job) {
        Collection<IJobStateListener> collection;
        synchronized (listeners) {
            // Returns the live list from the map, not a copy, or null when no listener was added
            // for that id.
            collection = listeners.get(job.getId());
        }
        return collection;
    }

    /**
     * Returns the sign of the difference instead of casting it to int: a difference of 4294967296
     * ms cast to int would give 0 and wrongly call the two jobs equal.
     */
    private static Comparator<IJob> jobsComparator = new Comparator<IJob>() {
        public int compare(IJob job1, IJob job2) {
            long diff = job1.getCreationTime() - job2.getCreationTime();
            return diff < 0L ? -1 : (diff > 0L ? 1 : 0);
        }
    };

    private void sortJobs(List<IJob> jobs) {
        Collections.sort(jobs, jobsComparator);
    }

    /**
     * Each listener list is copied under the lock and called outside it, so a listener may add or
     * remove listeners without causing a ConcurrentModificationException and without holding the
     * lock. Per-job listeners run before the listeners on all jobs.
     */
    private void fireJobEvent(@NotNull IJob job, @Nullable JobState jobState) {
        List<IJobStateListener> jobListeners = null;

        synchronized (listeners) {
            List<IJobStateListener> list = listeners.get(job.getId());
            if (list != null) {
                jobListeners = new ArrayList<IJobStateListener>(list);
            }
        }
        if (jobListeners != null) {
            for (IJobStateListener listener : jobListeners) {
                listener.stateChanged(job, jobState);
            }
        }

        List<IJobStateListener> globalListeners = null;
        synchronized (listeners) {
            List<IJobStateListener> list = listeners.get(null);
            if (list != null) {
                globalListeners = new ArrayList<IJobStateListener>(list);
            }
        }

        if (globalListeners != null) {
            for (IJobStateListener listener : globalListeners) {
                listener.stateChanged(job, jobState);
            }
        }
    }

    /**
     * Delegates to jobResourcesManager, which exists only in cluster mode.
     */
    public void runWithClusterResources(@NotNull IJob job, @NotNull Runnable callback) {
        jobResourcesManager.runWithClusterResources(job, callback);

    }

}
