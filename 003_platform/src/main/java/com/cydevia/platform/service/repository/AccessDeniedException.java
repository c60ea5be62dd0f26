package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

/**
 * A repository exception that signal missing access rights.
 * 
 */
public class AccessDeniedException extends ResourceException
{
    /**
     * Kept fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 8469434920332421084L;

    /**
     * @param resource
     *            The resource location.
     */
    public AccessDeniedException(ILocation resource)
    {
        // The message is the location text alone, so a null resource throws a NullPointerException
        // in ResourceException.
        super(resource);
    }

    /**
     * @param resource
     *            The resource location.
     * @param message
     *            The context message of the exception.
     */
    public AccessDeniedException(ILocation resource, String message)
    {
        // The message becomes "message: location", and here a null resource is accepted.
        super(resource, message);
    }

    /**
     * @param resource
     *            The resource location.
     * @param cause
     *            The cause of the exception. This exception will delegate all
     *            information to this cause.
     */
    public AccessDeniedException(ILocation resource, Throwable cause)
    {
        super(resource, cause);
    }

    /**
     * @param resource
     *            The resource location.
     * @param message
     *            The context message of the exception.
     * @param cause
     *            The cause of the exception. This exception will delegate all
     *            information to this cause.
     */
    public AccessDeniedException(ILocation resource, String message, Throwable cause)
    {
        super(resource, message, cause);
    }
}
