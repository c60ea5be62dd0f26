package com.cydevia.platform.security;

import com.cydevia.core.util.exceptions.IUserFriendlyException;
import com.cydevia.platform.internal.security.PersistencePermissionHelper;
import com.cydevia.subterra.base.data.identification.IContextId;

/**
 * Thrown when a permission check fails.
 */
public class PermissionDeniedException extends RuntimeException implements IUserFriendlyException {
    private static final long serialVersionUID = 1L;
    private final String user;
    private final IPermission permission;
    private final IContextId contextId;

    /**
     * Constructs an exception with the given error message.
     * @param user the user subject who caused the exception.
     * @param permission the permission that was checked for.
     * @param contextId the context ID the permission was checked against.
     * @param text the error message.
     */
    public PermissionDeniedException(String user, IPermission permission, IContextId contextId, String text) {
        super(text);
        this.user = user;
        this.permission = permission;
        this.contextId = contextId;
    }

    /**
     * Constructs an exception with a standard error message.
     * @param user the user subject who caused the exception.
     * @param permission the permission that was checked for.
     * @param contextId the context ID the permission was checked against.
     */
    public PermissionDeniedException(String user, IPermission permission, IContextId contextId) {
        this(user, permission, contextId, (IPermission)null);
    }

    /**
     * Constructs an exception with a standard error message.
     * @param user the user subject who caused the exception.
     * @param permission the permission that was checked for.
     * @param contextId the context ID the permission was checked against.
     * @param permissionVeto the permission given as the reason of the denial, may be null.
     */
    public PermissionDeniedException(String user, IPermission permission, IContextId contextId, IPermission permissionVeto) {
        this(user, permission, contextId, PersistencePermissionHelper.constructPDEMessage(user, permission, contextId, permissionVeto));
    }

    /** Returns the context ID the permission was checked against. */
    public IContextId getContextId() {
        return contextId;
    }

    /** Returns the permission that was checked for. */
    public IPermission getPermission() {
        return permission;
    }

    /** Returns the user subject who caused the exception. */
    public String getUser() {
        return user;
    }
}
