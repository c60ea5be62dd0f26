package com.cydevia.platform.jobs;

import java.util.Collection;

/**
 * This interface is for job statuses which hold
 * nested statuses.
 */
public interface IJobMultiStatus extends IJobStatus {
    /**
     * @return all statuses nested to this status
     */
    Collection getNestedStatuses();

    /**
     * Adds a status nested to this one.
     *
     * @param status
     */
    void addNestedStatus(IJobStatus status);
}
