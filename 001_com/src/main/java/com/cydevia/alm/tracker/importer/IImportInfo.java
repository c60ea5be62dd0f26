package com.cydevia.alm.tracker.importer;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.jobs.IJob;

/**
 * Import job representation.
 */

public interface IImportInfo {

    /**
     * Gets the unique (within project) id of the import.
     * @return the unique (within project) id of the import
     */
    String getImportId();

    /**
     * Returns true if job already completed or canceled.
     * @return true if job already completed or canceled.
     */
    boolean isFinished();

    /**
     * Returns true if job completed without any error (errors still can occur for individual work items).
     * @return true if job completed without any error (errors still can occur for individual work items).
     */
    boolean isSuccessful();

    /**
     * Gets the job author.
     * @return job author
     */
    IUser getAuthor();

    /**
     * Gets the underlying job.
     * @return the underlying job
     */
    IJob getJob();

    /**
     * Gets import execution result
     * @return import execution result
     */
    IImportCommand.IImportResult getImportResult();
}
