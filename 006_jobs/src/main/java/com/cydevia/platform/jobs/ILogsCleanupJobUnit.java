package com.cydevia.platform.jobs;

/**
 * Marks that files updated proved periods of time can be cleared up from disc
 * <p/>
 * The job will check modification time for each file on FS and
 * if file was modified much earlier that requested interval, the file gets deleted
 * <p/>
 * Empty folder clean up should be handled by this job as well
 */
public interface ILogsCleanupJobUnit extends IJobUnit {
  /**
   * Marker for job unit that can be created with a desired configuration
   */
  String JOB_NAME = "logs.cleanup";

  /**
   * The age limit here is in days, while ICleanupJobUnit.setPreserveAgeHours takes hours.
   */
  void setMaxFileAgeDays(int daysNumber);

  /**
   * Varargs, so passing no patterns gives an empty array.
   */
  void setFilePatterns(String... patterns);
}
