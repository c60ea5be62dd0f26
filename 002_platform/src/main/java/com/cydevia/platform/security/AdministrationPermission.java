/*
 * Permission whose name and action map one to one through a fixed prefix. The constructors and
 * forAction derive one from the other. getParentPermissions builds the parent list on first use:
 * read and project.create both have modify as parent, and any other action has none.
 */
package com.cydevia.platform.security;

import org.jetbrains.annotations.NotNull;

/**
 * Permission named "com.cydevia.administration." plus an action. For example,
 * "com.cydevia.administration.read" has the action "read".
 */
public class AdministrationPermission extends Permission {

    @NotNull
    private static final String PERM_ADMINISTRATION_PREFIX = "com.cydevia.administration.";

    @NotNull
    public static final String ACTION_READ = "read";
    @NotNull
    public static final String ACTION_MODIFY = "modify";
    @NotNull
    public static final String ACTION_PROJECT_CREATE = "project.create";

    @NotNull
    private final String action;

    /**
     * A name without the prefix throws IllegalArgumentException. The bare prefix yields an empty
     * action.
     */
    public AdministrationPermission(@NotNull String name) {
        super(name);

        this.action = getActionForPermissionName(name);
    }

    @Deprecated
    @SuppressWarnings("unused")
    public AdministrationPermission(boolean ___dummyToArrangeSignature___, @NotNull String action) {
        super(getPermissionNameForAction(action));
        this.action = action;
    }

    @NotNull
    public static AdministrationPermission forAction(String action) {
        return new AdministrationPermission(getPermissionNameForAction(action));
    }

    /**
     * Null until the first getParentPermissions call fills it; later calls return the same array.
     */
    private IPermission[] parentPermissions = null;

    //
    // static helper methods
    //

    @NotNull
    private static String getPermissionNameForAction(@NotNull String action) {
        return PERM_ADMINISTRATION_PREFIX + action;
    }

    @NotNull
    private static String getActionForPermissionName(@NotNull String name) {
        if (!name.startsWith(PERM_ADMINISTRATION_PREFIX)) {
            throw new IllegalArgumentException("Unknown permission: " + name);
        }

        return name.substring(PERM_ADMINISTRATION_PREFIX.length());
    }

    @NotNull
    private static IPermission[] deriveParentPermissions(@NotNull String action) {
        if (action.equals(ACTION_PROJECT_CREATE)) {
            // For example, forAction("project.create").getParentPermissions() holds the
            // "com.cydevia.administration.modify" permission.
            return new IPermission[] { forAction(ACTION_MODIFY) };
        }

        if (action.equals(ACTION_READ)) {
            return new IPermission[] { forAction(ACTION_MODIFY) };
        }

        // Every other action, including modify itself, has no parents.
        return EMPTY;
    }

    //
    // public API
    //

    @NotNull
    public String getAction() {
        return action;
    }

    @Override
    @NotNull
    public IPermission[] getParentPermissions() {
        if (null == parentPermissions) {
            parentPermissions = deriveParentPermissions(action);
        }

        return parentPermissions;
    }
}
