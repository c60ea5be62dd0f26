package com.cydevia.platform.config;

/**
 * Unchecked exception for configuration that cannot be read or is invalid.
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
