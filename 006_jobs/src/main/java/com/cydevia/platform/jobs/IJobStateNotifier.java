package com.cydevia.platform.jobs;

/**
 * Objects that can notify about their state (job) change
 */
public interface IJobStateNotifier {

  /**
   * Add listener to be notified abouth job state change
   *
   * @param listener the listener
   */
  void addJobStateListener(IJobStateListener listener);

  /**
   * Remove listener not interested in job state notification anymore
   *
   * @param listener the listener
   */
  void removeJobStateListener(IJobStateListener listener);
}
