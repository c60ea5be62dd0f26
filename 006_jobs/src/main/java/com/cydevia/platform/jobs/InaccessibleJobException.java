package com.cydevia.platform.jobs;

import org.jetbrains.annotations.NotNull;

/**
 * The exception is thrown if a job is not accessible and can not be consistently read, created or operate with.
 */
public class InaccessibleJobException extends RuntimeException {
    private static final long serialVersionUID = -7030645587688042893L;

    /**
     * Default public constructor
     *
     * @param jobId the id of the inaccessible job
     */
    public InaccessibleJobException(@NotNull String jobId) {
        // Unchecked, so IJob methods can throw it without declaring it. The message carries the
        // job id.
        super("Job is inaccessible: " + jobId);
    }
}
