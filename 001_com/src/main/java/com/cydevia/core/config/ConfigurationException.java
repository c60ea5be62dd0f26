package com.cydevia.core.config;

/**
 * Thrown when the configuration cannot be read or lacks a value that has no default.
 */
public class ConfigurationException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message)
    {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
