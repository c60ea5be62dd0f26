package com.cydevia.platform.jobs;

/**
 * The default job exception
 */
public class GenericJobException extends Exception {
  /**
   * Fixed serial version keeps serialized instances readable between builds. Change it only when
   * the serialized form changes incompatibly.
   */
  private static final long serialVersionUID = -2067519498684396262L;

  /**
   * Default public constructor
   */
  public GenericJobException() {
    super();
  }

  /**
   * Creates the exception with a message
   * 
   * @param message
   */
  public GenericJobException(String message) {
    super(message);
  }

  /**
   * Creates the exception with a cause
   * 
   * @param cause
   */
  public GenericJobException(Throwable cause) {
    super(cause);
  }

  /**
   * Creates the exception with a message and a cause
   * 
   * @param message
   * @param cause
   */
  public GenericJobException(String message, Throwable cause) {
    super(message, cause);
  }
}
