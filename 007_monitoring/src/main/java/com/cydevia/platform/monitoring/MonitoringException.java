package com.cydevia.platform.monitoring;

/**
 * Thrown when monitoring cannot work, e.g. when a result storage cannot be read or written.
 */
public class MonitoringException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public MonitoringException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
