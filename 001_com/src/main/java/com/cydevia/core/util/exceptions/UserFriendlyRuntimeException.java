/*
 * Unchecked exception that carries the user-friendly marker, so
 * ExceptionUtils.handleUserFriendlyExceptions finds it in a cause chain and returns its localized
 * message. Its four constructors mirror those of RuntimeException.
 */
package com.cydevia.core.util.exceptions;

/**
 * Extends {@link RuntimeException} and implements {@link IUserFriendlyException}.
 *
 */
public class UserFriendlyRuntimeException extends RuntimeException implements IUserFriendlyException {

    private static final long serialVersionUID = -3998289245750926061L;

    public UserFriendlyRuntimeException() {
        // empty by default
    }

    public UserFriendlyRuntimeException(String message) {
        super(message);
    }

    public UserFriendlyRuntimeException(Throwable cause) {
        super(cause);
    }

    public UserFriendlyRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
