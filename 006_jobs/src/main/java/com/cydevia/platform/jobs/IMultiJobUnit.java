package com.cydevia.platform.jobs;

import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;

/**
 * Job unit which runs a batch of other jobs
 */
public interface IMultiJobUnit extends IJobUnit {
  /**
   * Marker for job unit that can be created with a desired configuration
   */
  String JOB_NAME = "multi.job";

  /**
   * each job execution request is asynchronous or not
   *
   * @param b
   */
  void setParallel(boolean b);

  /**
   * terminate a job in the batch once one fails
   *
   * @param terminateOnFailure
   */
  void setTerminateOnFailure(boolean terminateOnFailure);

  /**
   * this flag is only applicable if child controller is used
   *
   * @param b
   */
  void setDelegateFailure(boolean b);

  /**
   * Only one of setJobs or setMultiJobExecutionRequest should be called.
   *
   * @param requests
   */
  void setJobs(JobExecutionRequest... requests);

  /**
   * Only one of setJobs or setMultiJobExecutionRequest should be called.
   *
   * @param requests
   */
  void setJobs(MultiJobExecutionRequest... requests);

  /**
   * Only one of setJobs or setMultiJobExecutionRequest should be called.
   *
   * @param req
   */
  void setMultiJobExecutionRequest(MultiJobExecutionRequest req);
}
