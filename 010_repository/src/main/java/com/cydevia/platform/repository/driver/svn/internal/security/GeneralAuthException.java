/*
 * Unchecked authentication error for the SVN password-file code, marked with
 * IUserFriendlyException and offering the four usual RuntimeException constructors: none, message,
 * cause, or message and cause.
 */
package com.cydevia.platform.repository.driver.svn.internal.security;

import com.cydevia.core.util.exceptions.IUserFriendlyException;

public class GeneralAuthException extends RuntimeException implements IUserFriendlyException {
  private static final long serialVersionUID = -6040962001359954834L;

  public GeneralAuthException() {
    super();
  }

  public GeneralAuthException(final String message) {
    super(message);
  }

  public GeneralAuthException(final Throwable cause) {
    super(cause);
  }

  public GeneralAuthException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
