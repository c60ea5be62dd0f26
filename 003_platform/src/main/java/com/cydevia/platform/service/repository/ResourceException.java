package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

/**
 * A repository exception that signal some trouble with a resource. The nested
 * resource can be accessed through {@link #getResource()} and the case of
 * inaccessibility through {@link #getCause()}.
 * 
 */
public class ResourceException extends RepositoryException
{
    /**
     * Kept fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 3546121161460916445L;

    /**
     * The target resource which caused the problem.
     */
    private final ILocation  resource;

    /**
     * @param resource
     *            The resource location.
     */
    public ResourceException(ILocation resource)
    {
        // The resource must not be null, because toString() on it throws a NullPointerException.
        // The message overloads accept null.
        super(resource.toString());
        this.resource = resource;
    }

    /**
     * @param resource
     *            The resource location.
     * @param message
     *            The context message of the exception.
     */
    public ResourceException(ILocation resource, String message)
    {
        // For example, message "no access" gives "no access: " followed by the location text.
        super(message + ": " + resource);
        this.resource = resource;
    }

    /**
     * @param resource
     *            The resource location.
     * @param cause
     *            The cause of the exception. This exception will delegate all
     *            information to this cause.
     */
    public ResourceException(ILocation resource, Throwable cause)
    {
        // Same null rule as the single-argument constructor, because toString() is called on the
        // resource.
        super(resource.toString(), cause);
        this.resource = resource;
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
    public ResourceException(ILocation resource, String message, Throwable cause)
    {
        super(message + ": " + resource, cause);
        this.resource = resource;
    }

    /**
     * @return The resource location.
     */
    public ILocation getResource()
    {
        return resource;
    }
}
