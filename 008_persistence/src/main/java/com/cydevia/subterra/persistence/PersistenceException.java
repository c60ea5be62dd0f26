package com.cydevia.subterra.persistence;

/**
 * A failure of the persistence engine, of one of its modules or of the file storage below them.
 */
public class PersistenceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public PersistenceException()
    {
        super();
    }

    public PersistenceException(String message)
    {
        super(message);
    }

    public PersistenceException(Throwable cause)
    {
        super(cause);
    }

    public PersistenceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
