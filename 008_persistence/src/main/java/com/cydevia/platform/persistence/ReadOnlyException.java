package com.cydevia.platform.persistence;

/**
 * Thrown on an attempt to change or delete an object or key that is read only.
 */
public class ReadOnlyException extends PException
{
    private static final long serialVersionUID = 1L;

    public ReadOnlyException()
    {
    }

    public ReadOnlyException(String message)
    {
        super(message);
    }

    public ReadOnlyException(Throwable cause)
    {
        super(cause);
    }
}
