package com.cydevia.platform.jobs;

import java.util.Collection;
import java.util.List;

/**
 * A representation of a job.
 * <p/>
 * Jobs can be scheduled. A job can be in only one state at a time.
 * <p/>
 * Job can have different priorities.
 */
public interface IJob extends IJobStateNotifier {

  /**
   * Unique identifier for the given job
   *
   * @return generated job id
   */
  String getId();


  /**
   * The manager this job belongs to. Its spawnJob method is how jobs are created.
   */
  IJobManager getJobManager();


  /**
   * @return creationTime of the given job in milliseconds
   */
  long getCreationTime();

  /**
   * @return time of first starting of job
   */
  long getStartTime();

  /**
   * @return time first finishing of job
   */
  long getFinishTime();

  /**
   * how far is job running
   *
   * @return 1 for finished and 0 for not started, -1 for no idea
   */
  float getCompletness();

  /**
   * @return readable name for the job
   */
  String getName();

  /**
   * @return node id where job is running
   */
  String getNodeId();

  /**
   * The unit whose run() does this job's work. getWorkLength reports that unit's length or
   * UNKNOWN_WORK_LENGTH.
   */
  IJobUnit getJobUnit();

  /**
   * @return parent job if exists or null
   */
  IJob getParent();

  /**
   * @return children jobs if exist or empty list
   */
  List getChildren();

  /**
   * Schedules jobs for execution.
   */
  void schedule();

  /**
   * @return current state of the job
   * @see JobState
   */
  JobState getState();

  /**
   * @return description of current task
   */
  String getCurrentTaskName();

  /**
   * @return the result of the last run of the job as it was reported by IJobUnit.run
   */
  IJobStatus getStatus();

  /**
   * @return resources for the job
   */
  Collection<IJobResource> getResources();

  /**
   * Register a new job logical resource to the current job
   *
   * @param resource the resource to add
   */
  void addResource(IJobResource resource);

  /**
   * getter for priority of job
   *
   * @return job priority
   */
  int getPriority();

  /**
   * Changes priority of job
   *
   * @param priority desirable priority value
   */
  void setPriority(int priority);

  /**
   * @return work length of the job unit or {@link com.cydevia.platform.jobs.IJobUnit#UNKNOWN_WORK_LENGTH}
   */
  int getWorkLength();

  /**
   * Waits for the job to end. Throws InterruptedException if the waiting thread is interrupted.
   */
  void join() throws InterruptedException;

  /**
   * cancels current task
   */
  void cancel();

  /**
   * True when the job exists but cannot be read. Such a job throws InaccessibleJobException from
   * methods that need real values, as described at IJobManager.getJob.
   */
  boolean isInaccessible();
}
