package com.cydevia.platform.persistence;

/**
 * Base of the unchecked exceptions thrown by the persistence layer.
 */
public class PException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public PException()
    {
    }

    public PException(String message)
    {
        super(message);
    }

    public PException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public PException(Throwable cause)
    {
        super(cause);
    }
}
