/*
 * Defines report permissions as a shared prefix plus an action, and the static factories build the
 * read and update forms. A read permission reports the update permission as its parent, while any
 * other name has no parents; the parent array is built on first request and then reused.
 */
package com.cydevia.platform.security;

import org.jetbrains.annotations.NotNull;

public class ReportPermission extends Permission {

    @NotNull
    private static final String PERM_REPORT_PREFIX = "com.cydevia.reports."; //$NON-NLS-1$

    @NotNull
    public static final String ACTION_READ = "read"; //$NON-NLS-1$

    @NotNull
    public static final String ACTION_UPDATE = "update"; //$NON-NLS-1$

    /**
     * Use the static methods to create instances
     * 
     * @param name the permission name (including the special prefix).
     */
    public ReportPermission(@NotNull String name) {
        super(name);
    }

    @NotNull
    public static ReportPermission getReadReportPermission() {
        return new ReportPermission(PERM_REPORT_PREFIX + ACTION_READ);
    }

    @NotNull
    public static ReportPermission getUpdateReportPermission() {
        return new ReportPermission(PERM_REPORT_PREFIX + ACTION_UPDATE);
    }

    private IPermission[] parentPermissions = null;

    @NotNull
    private static IPermission[] deriveParentPermissions(@NotNull String name) {
        // Only the exact read name gets a parent, so "com.cydevia.reports.read" yields one update
        // permission, and every other name from the public constructor gets the empty array.
        if (name.equals(PERM_REPORT_PREFIX + ACTION_READ)) {
            return new IPermission[] { getUpdateReportPermission() };
        }
        return Permission.EMPTY;
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public IPermission[] getParentPermissions() {
        // Filled on the first call from the inherited name and kept for later calls.
        if (parentPermissions == null) {
            parentPermissions = deriveParentPermissions(name);
        }
        return parentPermissions;
    }
}
