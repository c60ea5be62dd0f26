package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.persistence.IAuthSrcPermissionService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.spi.security.AuthenticationSourcePermission;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks the authentication source what a user may do with the repository path of an object: the
 * location of its document, else the location of its context. With the system property
 * "com.cydevia.platform.persistence.IAuthSrcPermissionService.allowed" set to false, or for an
 * object without any location, the source is not asked and read-write is given.
 */
public class AuthSrcPermissionService implements IAuthSrcPermissionService
{
    private static final String PROPERTY_ALLOWED = "com.cydevia.platform.persistence.IAuthSrcPermissionService.allowed";

    @NotNull
    private final IAuthenticationSource authSource;

    @NotNull
    private final IContextService contextService;

    public AuthSrcPermissionService(@NotNull IAuthenticationSource authSource, @NotNull IContextService contextService)
    {
        this.authSource = authSource;
        this.contextService = contextService;
    }

    /**
     * The authentication source takes the path first and the user second, as the SVN source reads
     * them.
     */
    @Override
    public AuthenticationSourcePermission getAuthSrcPermission(String authSrc, IPObject object)
    {
        if (!Boolean.parseBoolean(System.getProperty(PROPERTY_ALLOWED, "true")))
        {
            return AuthenticationSourcePermission.READ_WRITE;
        }
        ILocation location = getLocation(object);
        if (location == null)
        {
            return AuthenticationSourcePermission.READ_WRITE;
        }
        return authSource.getAuthSrcPermission(location.removeRevision().getLocationPath(), authSrc);
    }

    @Nullable
    private ILocation getLocation(@NotNull IPObject object)
    {
        if (object.isPersisted() && object.getPrototype().isKeyDefined("location"))
        {
            Object location = object.getValue("location");
            if (location instanceof ILocation)
            {
                return (ILocation) location;
            }
        }
        IContextId contextId = object.getContextId();
        if (contextId == null)
        {
            return null;
        }
        IContext context = contextService.getContextforId(contextId);
        return context != null ? context.getLocation() : null;
    }
}
