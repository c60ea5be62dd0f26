package com.cydevia.platform.jobs;

/**
 * The central point of access to the current Jobs framework implementation and related beans
 */
public interface IJobService {
  /**
   * Repository of job unit factories, looked up by job type.
   */
  IJobUnitRepository getJobUnitRepository();

  IJobManager getJobManager();
}
