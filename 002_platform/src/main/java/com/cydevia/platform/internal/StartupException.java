package com.cydevia.platform.internal;

/**
 * Represents an exception in Cydevia startup.
 */
public class StartupException extends RuntimeException {

    public StartupException() {}

    public StartupException(String message) {

        super(message);
    }
}
