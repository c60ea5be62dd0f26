package com.cydevia.platform.persistence;

/**
 * Thrown when a value does not fit the type of the key it is set to.
 */
public class InvalidKeyTypeException extends PException
{
    private static final long serialVersionUID = 1L;

    public InvalidKeyTypeException()
    {
    }
}
