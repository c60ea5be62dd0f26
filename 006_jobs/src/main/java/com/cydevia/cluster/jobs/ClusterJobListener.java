package com.cydevia.cluster.jobs;

import org.jetbrains.annotations.NotNull;

/**
 * Told of every job status change written to the cluster's job records.
 */
public interface ClusterJobListener
{
    /**
     * Status of a job as the cluster records it. All but UNKNOWN carry the names of the job states.
     */
    enum JobStatus
    {
        UNSCHEDULED, ACTIVATING, WAITING, RUNNING, FINISHED, ABORTED, UNKNOWN
    }

    void stateChanged(@NotNull String jobId, @NotNull JobStatus status);
}
