/*
 * Its three constructors pass a message, a cause or both straight to RuntimeException, so methods
 * that throw it need not declare it in their signatures.
 */
package com.cydevia.platform.service.repository;

/**
 * Unchecked exception for failures while accessing a repository.
 */
public class RepositoryException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public RepositoryException(String message)
    {
        super(message);
    }

    public RepositoryException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public RepositoryException(Throwable cause)
    {
        super(cause);
    }
}
