package com.cydevia.platform.service.repository.driver;

import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.Nullable;

/**
 * Failure reported by a repository driver, optionally classified by an {@link ErrorCode} and tied
 * to the location it concerns.
 */
public class DriverException extends RepositoryException
{
    private static final long serialVersionUID = 1L;

    /**
     * The kinds of driver failure that callers react to.
     */
    public enum ErrorCode
    {
        AUTHORIZATION_FAILED,
        CONFLICT
    }

    @Nullable
    private final ErrorCode errorCode;
    @Nullable
    private final ILocation location;

    public DriverException(String message)
    {
        super(message);
        this.errorCode = null;
        this.location = null;
    }

    public DriverException(String message, Throwable cause)
    {
        this(message, cause, null, null);
    }

    public DriverException(Throwable cause)
    {
        super(cause);
        this.errorCode = null;
        this.location = null;
    }

    public DriverException(String message, @Nullable Throwable cause, @Nullable ErrorCode errorCode, @Nullable ILocation location)
    {
        super(message, cause);
        this.errorCode = errorCode;
        this.location = location;
    }

    /**
     * @return the kind of failure, or null when it is not classified.
     */
    @Nullable
    public ErrorCode getErrorCode()
    {
        return errorCode;
    }

    /**
     * @return the location the failure concerns, or null when unknown.
     */
    @Nullable
    public ILocation getLocation()
    {
        return location;
    }
}
