package com.cydevia.platform.jobs;

import org.jetbrains.annotations.NotNull;

/**
 * Job unit that can execute an external command
 */
public interface IExecuteCommandJobUnit extends IJobUnit {
  /**
   * Marker for job unit that can be created with a desired configuration
   */
  String JOB_NAME = "execute.command";

  /**
   * Sets the command to execute
   *
   * @param command the command
   */
  void setCommand(@NotNull String command);

  /**
   * Arguments to pass to the command
   *
   * @param arguments the arguments to pass to the command
   */
  void setArguments(@NotNull String... arguments);
}
