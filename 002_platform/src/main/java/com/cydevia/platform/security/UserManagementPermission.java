/*
 * Models user-management permissions as a fixed prefix plus an action, built either from the full
 * name or, through the boolean-tagged constructor, from the bare action. Parents form a chain:
 * role-assignment management has role management as its parent, and user and role management both
 * have the administration "modify" permission. Each instance works out that chain lazily.
 */
package com.cydevia.platform.security;

import org.jetbrains.annotations.NotNull;

public class UserManagementPermission extends Permission {

    @NotNull
    private static final String PERM_USER_MANAGEMENT_PREFIX = "com.cydevia.security."; //$NON-NLS-1$

    @NotNull
    public static final String ACTION_MANAGE_USER = "user.manage"; //$NON-NLS-1$

    @NotNull
    public static final String ACTION_MANAGE_ROLE = "role.manage"; //$NON-NLS-1$

    @NotNull
    public static final String ACTION_MANAGE_ROLE_ASSIGNMENT = "role.manage.assignments"; //$NON-NLS-1$

    @NotNull
    private final String action;

    /**
     * Creates the permission from its full name.
     * 
     * @param name the permission name (including the special prefix).
     */
    public UserManagementPermission(@NotNull String name) {
        super(name);
        // Strips the prefix, so "com.cydevia.security.role.manage" gives action "role.manage"; a
        // name without the prefix throws IllegalArgumentException during construction.
        action = getActionForPermissionName(name);
    }

    /**
     * 
     * @param dummy A dummy value to distinguish from the public one expecting permission name.
     * @param action the known action.
     */
    public UserManagementPermission(boolean dummy, @NotNull String action) {
        // The flag's value is ignored; only the overload's signature matters.
        super(getPermissionNameForAction(action));
        this.action = action;
    }

    @NotNull
    private static String getPermissionNameForAction(@NotNull String action) {
        return PERM_USER_MANAGEMENT_PREFIX + action;
    }

    @NotNull
    private static String getActionForPermissionName(@NotNull String name) {
        if (!name.startsWith(PERM_USER_MANAGEMENT_PREFIX)) {
            throw new IllegalArgumentException("Unknown permission: " + name);
        }
        // Any suffix is accepted here; an action outside the three constants only fails later,
        // when parents are requested.
        return name.substring(PERM_USER_MANAGEMENT_PREFIX.length());
    }

    private IPermission[] parentPermissions = null;

    @NotNull
    private static IPermission[] deriveParentPermissions(@NotNull String action) {
        if (action.equals(ACTION_MANAGE_USER) || action.equals(ACTION_MANAGE_ROLE)) {
            return new IPermission[] { AdministrationPermission.forAction("modify") };
        }
        if (action.equals(ACTION_MANAGE_ROLE_ASSIGNMENT)) {
            return new IPermission[] { new UserManagementPermission(true, ACTION_MANAGE_ROLE) };
        }
        // Reached for any action other than the three constants, so getParentPermissions throws
        // for such instances.
        throw new IllegalArgumentException("Unknown action: " + action);
    }

    @NotNull
    public String getAction() {
        return action;
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public IPermission[] getParentPermissions() {
        // Cached only after a successful derivation, so an unknown action throws again on each
        // call.
        if (parentPermissions == null) {
            parentPermissions = deriveParentPermissions(action);
        }
        return parentPermissions;
    }
}
