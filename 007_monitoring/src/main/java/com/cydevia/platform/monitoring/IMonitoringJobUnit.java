package com.cydevia.platform.monitoring;

import com.cydevia.platform.jobs.IJobUnit;

/**
 * Main monitoring job, responsible for running all monitoring actions in specified stage and speed.
 */
public interface IMonitoringJobUnit extends IJobUnit {

    /**
     * Name of the monitoring job.
     */
    public static final String JOB_NAME = "monitoring";

    /**
     * Sets stage to execute.
     * 
     * @param stage monitoring stage.
     */
    public void setStage(IAction.Stage stage);

    /**
     * Sets stage speed.
     * 
     * @param speed stage speed.
     */
    public void setSpeed(IAction.Speed speed);

    /**
     * Sets single actions to execute (as an alternative to setting stages).
     * 
     * @param action action to execute.
     */
    void setAction(IAction action);

}
