package com.cydevia.platform.monitoring;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobService;

import java.io.Serializable;
import java.util.Date;

/**
 * Encapsulates the result of monitoring action execution.
 */
public class Result implements Serializable {

    /**
     * Monitoring result status.
     */
    public static enum Status {

        /**
         * No problem.
         */
        OK,

        /**
         * Monitoring action failed fatally.
         */
        FATAL_FAILURE,

        /**
         * Monitoring action failed.
         */
        FAILURE,

        /**
         * Future failure predicted.
         */
        PREDICTED_FAILURE,

        /**
         * Monitoring action is running, result will be available later.
         */
        RUNNING;

        /**
         * OK and RUNNING are the only statuses that are not failures.
         */
        public boolean isFailure() {
            return this == FATAL_FAILURE || this == FAILURE || this == PREDICTED_FAILURE;
        }
    }

    private static final long serialVersionUID = 1L;

    /**
     * Only the identifier is kept so the result stays serializable. getAction looks the action up
     * on every call and may return null if it is no longer registered.
     */
    private final String actionId;
    private final Status status;
    private final TimestampedValue value;
    private final Advice advice;
    /**
     * The job is kept by identifier for the same reason. getJobUnit resolves it through the job
     * manager and returns null once the job is gone.
     */
    private final String jobId;
    private final Date prediction;

    /**
     * Creates new result.
     *
     * @param action action being executed (non-null).
     * @param status status
     * @param value primary timestamped value (can be null).
     * @param advice advice text along with actions the user may want to perform (can be null).
     * @param jobUnit job creating this result (can be null).
     * @param prediction predicted time value, in case of predicted failures (can be null).
     */
    public Result(final IAction action, final Status status, final TimestampedValue value, final Advice advice, final IMonitoringActionJobUnit jobUnit, final Date prediction) {
        // action must be non-null, otherwise this throws NullPointerException. status, value,
        // advice, jobUnit and prediction may all be null.
        actionId = action.getId();
        this.status = status;
        this.value = value;
        this.advice = advice;

        // remember (the identifier of) the job in case anybody wants to scan the log
        jobId = (jobUnit != null && jobUnit.getJob() != null) ? jobUnit.getJob().getId() : null;

        this.prediction = prediction;
    }

    public String getActionId() {
        return actionId;
    }

    private IMonitoringService getMonitoringService() {
        return (IMonitoringService) PlatformContext.getPlatform().lookupService(IMonitoringService.class);
    }

    /**
     * @return the action.
     */
    public IAction getAction() {
        return getMonitoringService().getAction(actionId);
    }

    /**
     * @return status.
     */
    public Status getStatus() {
        return status;
    }

    /**
     * @return primary timestamped value (can be null). Remark the prediction is stored separately.
     */
    public TimestampedValue getValue() {
        return value;
    }

    /**
     * @return advice about the result (can be null).
     */
    public Advice getAdvice() {
        return advice;
    }

    private IJobManager getJobManager() {
        IJobService jobService = (IJobService) PlatformContext.getPlatform().lookupService(IJobService.class);
        if (jobService != null) {
            return jobService.getJobManager();
        }
        return null;
    }

    private IMonitoringActionJobUnit findJobUnit() {
        if (jobId != null) {
            IJobManager jobManager = getJobManager();
            IJob job = jobManager != null ? jobManager.getJob(jobId) : null;
            if (job != null) {
                // The cast holds for results built with a job unit, since jobId only ever comes
                // from an IMonitoringActionJobUnit passed to the constructor.
                return (IMonitoringActionJobUnit) job.getJobUnit();
            }
        }
        return null;
    }

    /**
     * @return job unit that finished execution for this result (if it doesn't exist anymore, returns null).
     */
    public IMonitoringActionJobUnit getJobUnit() {
        IMonitoringActionJobUnit jobUnit = findJobUnit();

        return jobUnit;
    }

    public Date getPrediction() {
        return prediction;
    }
}
