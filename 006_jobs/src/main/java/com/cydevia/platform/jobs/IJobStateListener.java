package com.cydevia.platform.jobs;

import java.util.EventListener;

/**
 * Listener for job states change if job support states change processing
 */
public interface IJobStateListener extends EventListener {
  /**
   * Called with the job and the state it has just entered.
   */
  void stateChanged(IJob job, JobState newState);
}
