package com.cydevia.platform.jobs;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Common logger interface. Logger does not have special set of methods for passing job log events.
 * This functionality lies in implementation
 */
public interface ILogger {
  /**
   * Log DEBUG level message
   *
   * @param s the message
   */
  void debug(Object s);

  /**
   * Log DEBUG level message along with exception
   *
   * @param s the message
   * @param t an exception
   */
  void debug(Object s, Throwable t);

  /**
   * Returns whether logging of messages with DEBUG log level
   * is allowed.
   *
   * @return true if debug is enabled
   */
  boolean isDebugEnabled();

  /**
   * Log INFO level message
   *
   * @param s the message
   */
  void info(Object s);

  /**
   * Log INFO level message along with exception
   *
   * @param s the message
   * @param t an exception
   */
  void info(Object s, Throwable t);

  /**
   * Returns whether logging of messages with INFO log level
   * is allowed.
   *
   * @return true if info is enabled
   */
  boolean isInfoEnabled();

  /**
   * Log WARN level message
   *
   * @param s the message
   */
  void warn(Object s);

  /**
   * Log WARN level message along with exception
   *
   * @param s the message
   * @param t an exception
   */
  void warn(Object s, Throwable t);

  /**
   * Returns whether logging of messages with WARN log level
   * is allowed.
   *
   * @return true if warn is enabled
   */
  boolean isWarnEnabled();

  /**
   * Log ERROR level message
   *
   * @param s the message
   */
  void error(Object s);

  /**
   * Log ERROR level message along with exception
   *
   * @param s the message
   * @param t an exception
   */
  void error(Object s, Throwable t);

  /**
   * Returns whether logging of messages with ERROR log level
   * is allowed.
   *
   * @return true if error is enabled
   */
  boolean isErrorEnabled();

  /**
   * Log FATAL level message
   *
   * @param s the message
   */
  void fatal(Object s);

  /**
   * Log FATAL level message along with exception
   *
   * @param s the message
   * @param t an exception
   */
  void fatal(Object s, Throwable t);

  /**
   * Returns whether logging of messages with FATAL log level
   * is allowed.
   *
   * @return true if fatal is enabled
   */
  boolean isFatalEnabled();

  /**
   * Returns all associated log files.
   *
   * @return a collection of log files
   */
  Collection getLogFiles();

  /**
   * Returns the first available associated log file.
   *
   * @return log file
   */
  File getLogFile();

  /**
   * Return all log events of the job
   * <p/>
   * Objects saved there are ILogEvent instances
   *
   * @return a collection of log events
   */
  List getLogEvents();
}
