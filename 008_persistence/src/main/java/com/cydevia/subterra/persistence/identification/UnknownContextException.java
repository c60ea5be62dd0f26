/*
 * A persistence failure for a context id that names no context; it adds only its own type and
 * message to PersistenceException.
 */
package com.cydevia.subterra.persistence.identification;

import com.cydevia.subterra.persistence.PersistenceException;

/**
 * No context has the given id.
 */
public class UnknownContextException extends PersistenceException
{
    private static final long serialVersionUID = 1L;

    public UnknownContextException(String message)
    {
        super(message);
    }

    public UnknownContextException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
