package com.cydevia.subterra.persistence;

/**
 * The module cannot carry out the operation, e.g. a write on a read-only module.
 */
public class UnsupportedOperationException extends PersistenceException
{
    private static final long serialVersionUID = 1L;

    public UnsupportedOperationException()
    {
        super();
    }

    public UnsupportedOperationException(String message)
    {
        super(message);
    }
}
