package com.cydevia.subterra.persistence.identification;

import com.cydevia.subterra.persistence.PersistenceException;

/**
 * The object was changed by someone else since it was read.
 */
public class ObjectConflictException extends PersistenceException
{
    private static final long serialVersionUID = 1L;

    public ObjectConflictException(String message)
    {
        super(message);
    }

    public ObjectConflictException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
