package com.cydevia.platform.persistence;

/**
 * Thrown when a key is not defined by the prototype of an object or structure.
 */
public class UnknownKeyException extends PException
{
    private static final long serialVersionUID = 1L;

    public UnknownKeyException(String message)
    {
        super(message);
    }
}
