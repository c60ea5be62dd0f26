package com.cydevia.platform.jobs;

import com.cydevia.platform.context.IContext;

import java.io.File;

/**
 * The central interface of job framework. Job unit is a thin wrapper around executional logic.
 */
public interface IJobUnit {

  /**
   * A special case for long running jobs to show that go real job length is not known.
   */
  int UNKNOWN_WORK_LENGTH = -1;

  /**
   * @return factory used to create this instance
   */
  IJobUnitFactory getCreator();

  /**
   * @return Name describing concrete work performed by this job unit
   */
  String getName();

  /**
   * @return reference to corresponding IJob instance
   */
  IJob getJob();

  /**
   * Attaches the job to this job unit. A job unit has to rely on the passed value if it wants to have some affect on the job (change current task name etc.)
   *
   * @param job the job instance which is attached to current job unit
   */
  void setJob(IJob job);

  /**
   * The callback method that should be called before job unit is run.
   * The method has to prepare job unit to run.
   *
   * @throws GenericJobException Situation when job is not able to activate properly
   */
  void activate() throws GenericJobException;

  /**
   * Job unit have to perform actual job here. The method is called with an already created IProgressMonitor
   * instance, which can be used by the job unit to notify about the job unit work progress.
   *
   * @param monitor an instance of progress monitor
   * @return job result in term of job framework
   */
  IJobStatus run(IProgressMonitor monitor);

  /**
   * Determines visible length of job unit to give users quick overview about its duration
   *
   * @return length of future job performance
   */
  int getWorkLength();

  /**
   * @return relative priority of the job
   */
  int getPriority();

  /**
   * Directory set for this unit.
   *
   * @param workingDir the working directory
   */
  void setWorkDir(File workingDir);

  /**
   * Sets the logger to the job
   *
   * @param logger the logger
   */
  void setLogger(ILogger logger);

  /**
   * @return a logger for the job
   */
  ILogger getLogger();

  /**
   * Sets the scope of the job unit.
   *
   * @param scope the job unit scope context
   */
  void setScope(IContext scope);

  /**
   * @return the job unit scope context
   */
  IContext getScope();
}
