package com.cydevia.platform.jobs;

/**
 * You can use it to notify about progress of the running task
 */
public interface IProgressMonitor {
  /**
   * The total amount of work to be done is unknown
   */
  int UNKNOWN = -1;

  /**
   * Notifies that the main task is beginning
   *
   * @param s purpose text of new task
   * @param i number of steps to be performed by the progress monitor or UNKNOWN
   */
  void beginTask(String s, int i);

  /**
   * Notifies that the work is done.
   * beginTask was called. Should be called to complete the work progress reporting
   */
  void done();

  /**
   * Returns whether cancellation of current operation has been requested.
   *
   * @return whether job was cancelled and work on it is already declined
   * @see #setCanceled(boolean)
   */
  boolean isCanceled();

  /**
   * @param flag job cancelled or not
   */
  void setCanceled(boolean flag);

  /**
   * Sets the task name to the specified value.
   * Additionally reset subtask name as beginTask method does
   *
   * @param name the name of the task. Can not be null
   */
  void setTaskName(String name);

  /**
   * Notifies the progress monitor of a sub-task.
   * The next worked() call will add to this subtask
   *
   * @param name of new sub-task. Can not be null
   */
  void subTask(String name);

  /**
   * Notifies that a given number of work units of the main task has
   * been consumed. Notification allows the progress monitor to update
   * the visual progress indicator
   *
   * @param work number of units to be added to total work done
   */
  void worked(int work);
}
