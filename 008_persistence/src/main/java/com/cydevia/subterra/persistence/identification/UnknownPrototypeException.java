package com.cydevia.subterra.persistence.identification;

import com.cydevia.subterra.persistence.PersistenceException;

/**
 * The module does not know the prototype of the object.
 */
public class UnknownPrototypeException extends PersistenceException
{
    private static final long serialVersionUID = 1L;

    public UnknownPrototypeException(String message)
    {
        super(message);
    }

    public UnknownPrototypeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
