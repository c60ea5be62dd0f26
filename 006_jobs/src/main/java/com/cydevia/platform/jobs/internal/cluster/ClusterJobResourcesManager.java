/*
 * Lets a job's callback run only while no other job in the cluster holds any of its
 * ClusterJobResource names. A shared ephemeral map store from resource name to holding job id,
 * guarded by a cluster-wide exclusive lock, records who holds what. runWithClusterResources either
 * claims every name and runs the callback at once, or puts the job in waitingJobs.
 * releaseJobResources, called by ClusteredJobManager when a job ends or cannot be reached, drops
 * that job's entries and retries every waiting job. Callbacks run after the lock is released, on
 * whichever thread made the successful attempt.
 */
package com.cydevia.platform.jobs.internal.cluster;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.store.ClusterMapStore;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobResource;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Manages running of jobs in a way that at each moment of time only one job
 * with the same ClusterJobResource is running in the cluster.
 * 
 */
public class ClusterJobResourcesManager {
    @NotNull
    private Logger log = Logger.getLogger(ClusterJobResourcesManager.class);

    @NotNull
    private ClusteredJobManager jobManager;

    /**
     * Maps a resource name (the resource's getJobName value) to the id of the job holding it;
     * every node in the cluster reads and writes the same entries.
     */
    @NotNull
    private ClusterMapStore<String> usedResources;

    /**
     * Check and claim must both happen under this lock, otherwise two nodes could each see a name
     * as free and both claim it.
     */
    @NotNull
    private Lock usedResourcesLock;

    /**
     * Pairs a job with the callback that starts it. It does not override equals, so contains and
     * remove on waitingJobs match the same instance only, which is why retries reuse the queued
     * object.
     */
    private static class WaitingJob {
        @NotNull
        private IJob job;
        @NotNull
        private Runnable callback;

        public WaitingJob(@NotNull IJob job, @NotNull Runnable callback) {
            this.job = job;
            this.callback = callback;
        }

        @NotNull
        public IJob getJob() {
            return job;
        }

        @NotNull
        public Runnable getCallback() {
            return callback;
        }

    }

    /**
     * Jobs whose resources were busy, kept in the order they were queued; checkWaitingJobs retries
     * them in that order.
     */
    @NotNull
    private List<WaitingJob> waitingJobs = Collections.synchronizedList(new ArrayList<WaitingJob>());

    public ClusterJobResourcesManager(@NotNull ClusteredJobManager jobManager) {
        this.jobManager = jobManager;
        ClusterService clusterService = jobManager.getClusterService();
        // The location is built from this cluster's id, so every node of the same cluster resolves
        // the same store and the same lock.
        ILocation jobsResourcesLocation = clusterService.location().cluster(clusterService.info().getCluster().getId()).jobResources();
        usedResources = clusterService.store().createEphemeralMapStore(jobsResourcesLocation, true);
        usedResourcesLock = clusterService.locks().newExclusiveLock(clusterService.location().cluster(clusterService.info().getCluster().getId()).jobResourcesLock());
    }

    /**
     * Runs the job only if no any other job with the same ClusterJobResources
     * is running in the cluster
     * 
     * @param job
     * @param callback
     */
    public void runWithClusterResources(@NotNull IJob job, @NotNull Runnable callback) {
        // A new wrapper is created on every call, so submitting the same job twice queues two
        // separate entries.
        WaitingJob waitingJob = new WaitingJob(job, callback);
        tryRunWithClusterResources(waitingJob);
    }

    private void tryRunWithClusterResources(@NotNull WaitingJob waitingJob) {
        IJob job = waitingJob.getJob();
        // Only ClusterJobResource entries count here; if the job has none, canRun stays true and
        // the callback runs without touching the lock or the store.
        Collection<ClusterJobResource> clusterJobResources = new ArrayList<ClusterJobResource>();
        for (IJobResource resource : job.getResources()) {
            if (resource instanceof ClusterJobResource) {
                clusterJobResources.add((ClusterJobResource) resource);
            }
        }
        boolean canRun = true;
        if (!clusterJobResources.isEmpty()) {
            usedResourcesLock.lock();
            try {
                for (ClusterJobResource resource : clusterJobResources) {
                    // All or nothing: no name is written unless every one is free. isFreeResource
                    // may still delete stale entries even when a later resource is busy and the
                    // job does not run.
                    if (!isFreeResource(resource)) {
                        canRun = false;
                        break;
                    }
                }
                if (canRun) {
                    for (ClusterJobResource resource : clusterJobResources) {
                        usedResources.put(resource.getJobName(), job.getId());
                    }
                } else if (!waitingJobs.contains(waitingJob)) {
                    // The contains check stops a retried job that is still blocked from being
                    // queued a second time.
                    waitingJobs.add(waitingJob);
                    if (log.isDebugEnabled()) {
                        log.debug(new StringBuilder("added waiting job: ").append(job.getId()).append(" (").append(
                            waitingJobs.size()).append(" jobs waiting)").toString());
                    }
                }
            } finally {
                usedResourcesLock.unlock();
            }
        }

        if (canRun) {
            // On a retry this takes the job out of the queue; on a first attempt it has no effect.
            waitingJobs.remove(waitingJob);
            // The callback runs outside the lock, so a slow callback does not block resource
            // checks anywhere in the cluster.
            waitingJob.getCallback().run();
        }
    }

    /**
     * A name counts as free when it has no entry, when its holder can no longer be found through
     * jobManager.getJob (which also asks other nodes), or when its holder is finished or aborted.
     * In the last two cases the stale entry is removed. Example: entry "X" to "j1" with j1 ABORTED
     * removes "X" and returns true.
     */
    private boolean isFreeResource(@NotNull ClusterJobResource resource) {
        String jobId = usedResources.get(resource.getJobName());
        if (jobId != null) {
            IJob job = jobManager.getJob(jobId);
            boolean free;
            if (job == null) {
                free = true;
            } else {
                JobState jobState = job.getState();
                free = jobState == JobState.STATE_FINISHED || jobState == JobState.STATE_ABORTED;
            }
            if (free) {
                usedResources.remove(resource.getJobName());
            }
            return free;
        }
        return true;
    }

    public void releaseJobResources(@NotNull String jobId) {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("releaseJobResources: ").append(jobId).toString());
        }

        freeJobResources(jobId);
        checkWaitingJobs();
    }

    private void freeJobResources(@NotNull String jobId) {
        usedResourcesLock.lock();
        try {
            // The map is keyed by resource name, so the whole map is scanned; a job holding three
            // names loses all three entries.
            for (Iterator<Map.Entry<String, String>> iterator = usedResources.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, String> usedResource = iterator.next();
                String resourceJobId = usedResource.getValue();
                if (jobId.equals(resourceJobId)) {
                    log.debug(new StringBuilder("releasing resource: ").append(usedResource.getKey()).toString());
                    iterator.remove();
                }
            }
        } finally {
            usedResourcesLock.unlock();
        }
    }

    /**
     * Synchronized so retries from concurrent releases on this node do not interleave. It iterates
     * a copy because a successful retry removes the job from waitingJobs.
     */
    private synchronized void checkWaitingJobs() {
        ArrayList<WaitingJob> currentWaitingJobs = new ArrayList<WaitingJob>(waitingJobs);
        for (WaitingJob waitingJob : currentWaitingJobs) {
            tryRunWithClusterResources(waitingJob);
        }
    }
}
