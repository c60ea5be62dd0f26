package com.cydevia.platform.monitoring;

import com.cydevia.platform.jobs.IJobUnit;

/**
 * Single monitoring job unit, responsible for execution of a single monitoring action and providing its monitoring
 * result (status, timestamped value and advice).
 */
public interface IMonitoringActionJobUnit extends IJobUnit {

    /**
     * @return monitoring result.
     */
    public Result getMonitoringResult();

}
