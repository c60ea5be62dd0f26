package com.cydevia.platform.jobs;

/**
 * Marks that files updated proved periods of time can be cleared up from disc
 * <p/>
 * The job will check modification time for each file on FS and
 * if file was modified much earlier that requested interval, the file gets deleted
 * <p/>
 * Empty folder clean up should be handled by this job as well
 * <p/>
 * The preserved age is set by {@link #setPreserveAgeHours(int)}
 */
public interface ICleanupJobUnit extends IJobUnit {
  /**
   * Marker for job unit that can be created with a desired configuration
   */
  String JOB_NAME = "jobs.cleanup";

  /**
   * Parametrizes job what time to start deleting files
   *
   * @param hours
   */
  void setPreserveAgeHours(int hours);
}
