package com.cydevia.platform.jobs;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Manager of running and already finished jobs.
 */
public interface IJobManager extends IJobStateNotifier {

  /**
   * This is the way how jobs are actually created. Factory method
   *
   * @param jobUnit to get instance of job to work with
   * @param parent  a parent job if a new one is child
   * @return instance of job to work with
   * @throws GenericJobException in case of job creation failing
   */
  IJob spawnJob(IJobUnit jobUnit, IJob parent) throws GenericJobException;


  /**
   * All jobs, as opposed to getRootJobs, which lists only the root jobs.
   */
  List getJobs();


  /**
   * @return list of root jobs
   */
  List getRootJobs();

  /**
   * Just an accessor to a job by id
   * In case when job was not found, the IJobManager should return null.
   * In case when job found but is inaccessible, IJobManager should return an IJob instance which would
   * throw InaccessibleJobException on IO methods, and can return default values for metadata but should throw
   * InaccessibleJobException on all methods that try to obtain a valid value.
   *
   * @param jobId to identify job by
   * @return job or null is case when not job exists with such id
   */
  @Nullable
  IJob getJob(String jobId);

  /**
   * Meant for root jobs that have finished. See also removeFinishedRootJob.
   */
  void finalizeFinishedRootJob(IJob job);

  void removeFinishedRootJob(IJob job);

  /**
   * The method checks if current job provider is able to support priority of jobs.
   *
   * @return true if the job provider is able to support priority of jobs
   */
  boolean isRootJobPrioritySupported();

  /**
   * Per-job listener registration, separate from the manager-wide listeners of IJobStateNotifier.
   * getListeners returns the listeners registered for the given job.
   */
  void addJobStateListener(IJob job, IJobStateListener listener);

  void removeJobStateListener(IJob job, IJobStateListener listener);

  Collection<IJobStateListener> getListeners(IJob job);
}
