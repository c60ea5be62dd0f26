package com.cydevia.platform.persistence;

/**
 * Carries any other failure of the persistence engine as its cause.
 */
public class WrapperException extends PException
{
    private static final long serialVersionUID = 1L;

    public WrapperException(Throwable cause)
    {
        super(cause);
    }
}
