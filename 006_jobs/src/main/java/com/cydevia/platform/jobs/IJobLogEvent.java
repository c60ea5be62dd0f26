package com.cydevia.platform.jobs;

/**
 * Logging event which has job object inside
 */
public interface IJobLogEvent extends ILogEvent {
  /**
   * The job this event belongs to. The other event data come from ILogEvent.
   */
  IJob getJob();
}
