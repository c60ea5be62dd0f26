/*
 * Holds one node of a tree of job execution requests: either a leaf wrapping a single
 * JobExecutionRequest, or a group of nested requests carrying flags for parallel running, stopping
 * on failure and delegating failure. Each constructor sets one of jobExecutionRequest and
 * multiJobExecutionRequests and leaves the other null, so callers can tell the two kinds apart by
 * which getter returns a value.
 */
package com.cydevia.platform.jobs;

import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;

/**
 * Class representing the request to execute another job
 * in the synchronous or asynchronous mode
 */
public final class MultiJobExecutionRequest {
    private final JobExecutionRequest jobExecutionRequest;

    private final boolean parallel;

    private final boolean terminateOnFailure;

    private final boolean delegateFailure;

    private final MultiJobExecutionRequest[] multiJobExecutionRequests;

    /**
     * Builds a leaf; the three group flags are fixed to false here.
     */
    public MultiJobExecutionRequest(final JobExecutionRequest jobExecutionRequest) {
        this.jobExecutionRequest = jobExecutionRequest;

        this.parallel = false;
        this.terminateOnFailure = false;
        this.delegateFailure = false;
        this.multiJobExecutionRequests = null;
    }

    /**
     * The array is stored as passed, not copied, so later changes the caller makes to it show
     * through getMultiJobExecutionRequests.
     */
    public MultiJobExecutionRequest(final boolean parallel, final boolean terminateOnFailure, final boolean delegateFailure, final MultiJobExecutionRequest[] multiJobExecutionRequests) {
        this.jobExecutionRequest = null;

        this.parallel = parallel;
        this.terminateOnFailure = terminateOnFailure;
        this.delegateFailure = delegateFailure;
        this.multiJobExecutionRequests = multiJobExecutionRequests;
    }

    public JobExecutionRequest getJobExecutionRequest() {
        return jobExecutionRequest;
    }

    public boolean isParallel() {
        return parallel;
    }

    public boolean isTerminateOnFailure() {
        return terminateOnFailure;
    }

    public boolean isDelegateFailure() {
        return delegateFailure;
    }

    public MultiJobExecutionRequest[] getMultiJobExecutionRequests() {
        return multiJobExecutionRequests;
    }
}
