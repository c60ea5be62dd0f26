package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

/**
 * A repository exception that signal that a resource cannot be located.
 */
public class UnknownResourceException extends ResourceException
{
    /**
     * Kept fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = -2985830190589642301L;

    /**
     * @param resource
     *            The resource location.
     */
    public UnknownResourceException(ILocation resource)
    {
        // A null resource fails in ResourceException's toString() call. The message overloads
        // accept null.
        super(resource);
    }

    /**
     * @param resource
     *            The resource location.
     * @param message
     *            The context message of the exception.
     */
    public UnknownResourceException(ILocation resource, String message)
    {
        super(resource, message);
    }

    /**
     * @param resource
     *            The resource location.
     * @param cause
     *            The cause of the exception. This exception will delegate all
     *            information to this cause.
     */
    public UnknownResourceException(ILocation resource, Throwable cause)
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
    public UnknownResourceException(ILocation resource, String message, Throwable cause)
    {
        super(resource, message, cause);
    }
}
