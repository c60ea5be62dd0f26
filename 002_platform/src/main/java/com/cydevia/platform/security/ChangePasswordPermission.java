package com.cydevia.platform.security;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Either the general change-password permission, with no user, or a user-specific one whose name
 * is the general name, a dot and the user name.
 */
public class ChangePasswordPermission extends Permission {

    @NotNull
    private static final String PERM_PASSWORD_CHANGE = "com.cydevia.security.password.change";

    @NotNull
    private static final String PERM_PASSWORD_CHANGE_PREFIX = "com.cydevia.security.password.change.";

    @NotNull
    private static final String ROLE_SELF = "self";

    @Nullable
    private final String userName;

    /**
     * Creates the permission from its name. Throws
     * {@link IllegalArgumentException} if the name does not belong to this
     * permission.
     *
     * @param name
     *            Permission name.
     */
    public ChangePasswordPermission(@NotNull String name) {
        super(name);

        this.userName = getUserNameFromPermissionName(name);
    }

    /**
     * Creates the general change password permission.
     */
    public ChangePasswordPermission() {
        super(PERM_PASSWORD_CHANGE);

        this.userName = null;
    }

    /**
     * Creates the change password permission for the given user name.
     *
     * @param ___dummyToArrangeSignature___
     * @param userName
     */
    @SuppressWarnings("unused")
    public ChangePasswordPermission(boolean ___dummyToArrangeSignature___, @NotNull String userName) {
        // For example, user name "u1" gives "com.cydevia.security.password.change.u1".
        super(PERM_PASSWORD_CHANGE_PREFIX + userName);
        this.userName = userName;
    }

    private IPermission[] parentPermissions = null;

    //
    // static helpers
    //

    @Nullable
    private static String getUserNameFromPermissionName(@NotNull String name) {
        // The exact general name is tested first, because the prefix carries a trailing dot that
        // the general name lacks. A name ending in that dot yields an empty user name, not null.
        if (name.equals(PERM_PASSWORD_CHANGE)) {
            return null;
        }

        if (!name.startsWith(PERM_PASSWORD_CHANGE_PREFIX)) {
            throw new IllegalArgumentException("Unknown permission: " + name);
        }

        return name.substring(PERM_PASSWORD_CHANGE_PREFIX.length());
    }

    @NotNull
    private static IPermission[] deriveParentPermissions(@Nullable String userName) {
        // Every user-specific permission, including one with an empty user name, has the general
        // permission as its only parent.
        if (null != userName) {
            return new IPermission[] { new ChangePasswordPermission() };
        }

        return EMPTY;
    }
    //
    // public API
    //

    /**
     * There are two cases of permission name:
     * 
     * <ul>
     * <li><code>"com.cydevia.security.password.change"</code> which has no
     * parent permissions.
     * <li>Specific permissions with syntax like
     * <code>"com.cydevia.security.password.change.&lt;user&gt;"</code> which
     * have the general permission as their parent.
     * </ul>
     */
    @Override
    @NotNull
    public IPermission[] getParentPermissions() {
        // Derived on first use and then reused.
        if (null == parentPermissions) {
            parentPermissions = deriveParentPermissions(userName);
        }

        return parentPermissions;
    }

    /**
     * Returns the "self" role if the given user is the user this permission
     * belongs to.
     *
     * @param user the user.
     * @return the "self" role or an empty collection.
     */
    @Override
    @NotNull
    public Collection<String> getDynamicRoles(@Nullable String user) {
        // A null user, or the general permission whose userName is null, never gets the self role.
        if ((null != user) && user.equals(userName)) {
            return Collections.singleton(ROLE_SELF);
        }

        return Collections.EMPTY_LIST;
    }
}
