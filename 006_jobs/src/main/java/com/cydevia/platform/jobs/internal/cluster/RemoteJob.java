/*
 * Captures a job on the node where it is built, then, after being serialized to another node,
 * answers IJob calls there. Each answer comes either from values stored at construction or from a
 * call forwarded by method name over cluster RPC to the owning node. On that node, JobAccessor
 * turns the id back into the local job manager's job, and JobManagerAccessor serves getJobUnit.
 * The RPC handles are transient and created lazily, so each receiving node builds its own.
 * readResolve swaps a copy that arrives back on its own node for the local job.
 */
package com.cydevia.platform.jobs.internal.cluster;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.rpc.IAccessor;
import com.cydevia.cluster.rpc.RPC;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobResource;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.JobState;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteJob implements IJob, Serializable {
    /**
     * Runs on the owning node when a call made through getRPC is resolved. It looks the id up in
     * the local manager behind the clustered one, and an unknown id gives an InaccessibleJob
     * instead of null, so every forwarded call still has a target.
     */
    private static final class JobAccessor implements IAccessor<IJob> {
        private static final long serialVersionUID = 1883368644023796220L;

        @NotNull
        private final String id;

        public JobAccessor(@NotNull String id) {
            this.id = id;
        }

        @Override
        @NotNull
        public IJob getInstance() {
            IJobService jobService = PlatformContext.getPlatform().lookupService(IJobService.class);
            IJob job = ((ClusteredJobManager)jobService.getJobManager()).getLocalJobManager().getJob(id);
            return job != null ? job : new InaccessibleJob(id);
        }
    }
    
    /**
     * Resolves the clustered job manager on the owning node. getJobUnit calls that manager's
     * getJobUnit by name through this accessor.
     */
    private static final class JobManagerAccessor implements IAccessor<ClusteredJobManager> {
        private static final long serialVersionUID = 7362380017804733426L;

        @Override
        @NotNull
        public ClusteredJobManager getInstance() {
            IJobService jobService = PlatformContext.getPlatform().lookupService(IJobService.class);
            return (ClusteredJobManager)jobService.getJobManager();
        }
    }
    
    private static final Logger log = Logger.getLogger(RemoteJob.class);
    
    private static final long serialVersionUID = -1220117352617827752L;
    
    @NotNull
    private final ClusterNode node;

    @NotNull
    private final String id;

    /**
     * Keyed by IJob method name. A key must match the method name exactly, because getValue
     * forwards any miss as an RPC of that name. Since getValue checks containsKey, a key stored
     * with a null value still counts as a hit and is never fetched remotely.
     */
    @NotNull
    private final Map<String, Object> cachedValues = new HashMap<String, Object>();

    /**
     * Transient, so it is not serialized. getRPC rebuilds it on whichever node first needs it.
     */
    private transient RPC rpc = null;

    private transient RPC jobManagerRPC = null;

    /**
     * Must run on the node that owns localJob, because node is taken from this node. Start and
     * finish times are stored only when positive; a job not started yet reports 0, so later
     * getStartTime calls go over RPC instead. Values that change while a job runs are stored only
     * for aborted or finished jobs, so for any other job they are fetched live on every call.
     */
    public RemoteJob(@NotNull IJob localJob) {
        this.id = localJob.getId();

        ClusterService clusterService = PlatformContext.getPlatform().lookupService(ClusterService.class);
        this.node = clusterService.info().getThisNode();

        cachedValues.put("getCreationTime", localJob.getCreationTime());
        cachedValues.put("getName", localJob.getName());
        if (localJob.getStartTime() > 0) {
            cachedValues.put("getStartTime", localJob.getStartTime());
        }
        if (localJob.getFinishTime() > 0) {
            cachedValues.put("getFinishTime", localJob.getFinishTime());
        }
        cachedValues.put("getResources", localJob.getResources());
        
        JobState state = localJob.getState();    
        if (state == JobState.STATE_ABORTED || state == JobState.STATE_FINISHED) {
            cachedValues.put("getState", state);
            cachedValues.put("getCompletness", localJob.getCompletness());
            cachedValues.put("getParent", localJob.getParent());
            cachedValues.put("getChildren", localJob.getChildren());
            cachedValues.put("getCurrentTaskName", localJob.getCurrentTaskName());
            cachedValues.put("getStatus", localJob.getStatus());
            cachedValues.put("getWorkLength", localJob.getWorkLength());
            cachedValues.put("getPriority", localJob.getPriority());
        }
    }

    @NotNull
    private RPC getRPC() {
        if (rpc == null) {
            ClusterService clusterService = PlatformContext.getPlatform().lookupService(ClusterService.class);
            rpc = clusterService.createRPC(new JobAccessor(id));
        }
        return rpc;
    }

    @NotNull
    private RPC getJobManagerRPC() {
        if (jobManagerRPC == null) {
            ClusterService clusterService = PlatformContext.getPlatform().lookupService(ClusterService.class);
            jobManagerRPC = clusterService.createRPC(new JobManagerAccessor());
        }
        return jobManagerRPC;
    }

    /**
     * Never stored, so every call is an RPC. For an id the owner no longer knows, the answer comes
     * from the InaccessibleJob that JobAccessor returns.
     */
    @Override
    public boolean isInaccessible() {
        return (Boolean)getValue("isInaccessible");
    }

    @Override
    public String getId() {
        return id;
    }
    
    @NotNull
    public ClusterNode getNode() {
        return node;
    }

    @Override
    public String getNodeId() {
        return node.getNodeId();
    }

    /**
     * Returns this node's job manager, not the owner's. Listener registration in join and
     * addJobStateListener goes through it.
     */
    @Override
    public IJobManager getJobManager() {
        return PlatformContext.getPlatform().lookupService(IJobService.class).getJobManager();
    }

    @Override
    public long getCreationTime() {
        return (Long)getValue("getCreationTime");
    }

    @Override
    public long getStartTime() {
        return (Long)getValue("getStartTime");
    }

    @Override
    public long getFinishTime() {
        return (Long)getValue("getFinishTime");
    }

    @Override
    public float getCompletness() {
        return (Float)getValue("getCompletness");
    }

    @Override
    public String getName() {
        return (String)getValue("getName");
    }

    /**
     * First asks the owner's manager with the second argument false, then retries with true after
     * logging the failure. An exception from the retry is not caught and reaches the caller.
     */
    @Override
    public IJobUnit getJobUnit() {
        IJobUnit jobUnit;
        try {
            jobUnit = (IJobUnit)getJobManagerRPC().invoke(node, "getJobUnit", new Object[] {id, false});
        } catch (Exception ex) {
            Logger log = Logger.getLogger(RemoteJob.class);
            log.error(String.format("Could not get full job unit proxy for job '%s' (%s), simple proxy will be used", getName(), ex.getMessage()));
            if (log.isDebugEnabled()) {
                log.debug(String.format("Could not get full job unit proxy for job '%s'", getName()), ex);
            }
            jobUnit = (IJobUnit)getJobManagerRPC().invoke(node, "getJobUnit", new Object[] {id, true});
        }
        
        return jobUnit;
    }

    @Override
    public IJob getParent() {
        return (IJob)getValue("getParent");
    }

    @Override
    public List getChildren() {
        return (List)getValue("getChildren");
    }

    @Override
    public JobState getState() {
        return (JobState)getValue("getState");
    }

    @Override
    public String getCurrentTaskName() {
        return (String)getValue("getCurrentTaskName");
    }

    @Override
    public IJobStatus getStatus() {
        return (IJobStatus)getValue("getStatus");
    }

    @Override
    public int getWorkLength() {
        return (Integer)getValue("getWorkLength");
    }

    @Override
    public Collection getResources() {
        return (Collection)getValue("getResources");
    }

    @Override
    public void addResource(IJobResource resource) {
        throw new UnsupportedOperationException("Cannot be called on a remote job");
    }

    @Override
    public int getPriority() {
        return (Integer)getValue("getPriority");
    }

    @Override
    public void setPriority(int priority) {
        getRPC().invoke(node, "setPriority", new Object[] {priority});
    }

    @Override
    public void schedule() {
        getRPC().invoke(node, "schedule", null);
    }

    /**
     * The listener is registered before the state check, so a finish reported between the check
     * and the wait still sets the flag. The wait runs in slices of 1000*60*10 = 600000 ms, ten
     * minutes, and the state is polled again after each one. A missed notification therefore ends
     * the wait at most ten minutes late. The finally block removes the listener even on
     * InterruptedException.
     */
    @Override
    public void join() throws InterruptedException {
        // A one-element array lets the anonymous listener set the flag. It is written and read
        // only while holding this RemoteJob's monitor.
        final boolean[] finished = new boolean[1];
        IJobStateListener listener = new IJobStateListener() {
            
            @Override
            public void stateChanged(IJob job, JobState state) {
                if (log.isDebugEnabled()) {
                    log.debug("stateChanged: job=" + job.getId() + ", state=" + state);
                }
                // The listener sees state changes of every job, so the id filter is needed. A job
                // that has become inaccessible also ends the wait.
                if (id.equals(job.getId()) && (job.isInaccessible() || JobState.STATE_FINISHED.equals(state) || JobState.STATE_ABORTED.equals(state))) {
                    synchronized (RemoteJob.this) {
                        finished[0] = true;
                        RemoteJob.this.notifyAll();
                    }
                }
            }
        };
        getJobManager().addJobStateListener(listener);
        try {
            if (isAccessibleAndRunning()) {
                synchronized (this) {
                    while (!finished[0]) {
                        wait(1000 * 60 * 10);
                        if (!isAccessibleAndRunning()) {
                            log.warn("Stopped waiting for job " + getId() + " - listener was not notified, but job is not running anymore");
                            break;
                        }
                    }
                }
            }
        } finally {
            getJobManager().removeJobStateListener(listener);
        }
    }

    /**
     * Any exception from getState, such as a failed RPC, counts as not running, so join stops
     * waiting instead of looping.
     */
    private boolean isAccessibleAndRunning() {
        try {
            JobState state = getState();
            return !JobState.STATE_FINISHED.equals(state) && !JobState.STATE_ABORTED.equals(state); 
        } catch (Exception e) {
            return false;
        }
    }
    
    @Override
    public void cancel() {
        getRPC().invoke(node, "cancel", null);
    }
    
    @Override
    public void addJobStateListener(IJobStateListener listener) {
        // Registers through the job manager with this job as the key, rather than on the remote
        // job itself.
        getJobManager().addJobStateListener(this, listener);
    }

    @Override
    public void removeJobStateListener(IJobStateListener listener) {
        getJobManager().removeJobStateListener(this, listener);
    }

    /**
     * Example: for a running job, getState misses the cache and becomes invoke(node, "getState",
     * null), run on the job JobAccessor resolves. No arguments are sent, so only no-argument
     * methods can go through here.
     */
    @Nullable
    private Object getValue(String method) {
        if (cachedValues.containsKey(method)) {
            return cachedValues.get(method);
        } else {
            return getRPC().invoke(node, method, null);
        }
    }

    /**
     * Java serialization hook. When the copy lands on the node that created it, the local job, or
     * an InaccessibleJob, is returned, so the owner never calls itself through RPC.
     */
    @NotNull
    private Object readResolve() {
        ClusterService clusterService = PlatformContext.getPlatform().lookupService(ClusterService.class);

        return clusterService.info().getThisNode().equals(node) ? getLocalJob() : this;
    }

    @NotNull
    private IJob getLocalJob() {
        // Same lookup as JobAccessor.getInstance, done directly because this node is the owner.
        IJob job = ((ClusteredJobManager)getJobManager()).getLocalJobManager().getJob(id);
        return job != null ? job : new InaccessibleJob(id);
    }
}
