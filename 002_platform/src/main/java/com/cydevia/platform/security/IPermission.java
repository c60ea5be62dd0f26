package com.cydevia.platform.security;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named permission with parent permissions, per-user dynamic roles and optional membership in
 * custom sets.
 */
public interface IPermission {

    /**
     * The separator of the parts of a permission name.
     */
    public static final String SEPARATOR = ".";

    @NotNull
    String getName();

    @NotNull
    IPermission[] getParentPermissions();

    /**
     * Roles that apply to a user only for this permission, for example "self" in
     * ChangePasswordPermission.
     */
    @NotNull
    Collection<String> getDynamicRoles(@Nullable String user);

    /**
     * Checks whether this permission is in the given permission set.
     * 
     * @param setName
     *            a set name or optionally {@code null}.
     * @return whether inside, {@code null} = not checked.
     */
    @Nullable
    Boolean isInCustomSet(@Nullable String setName);
}
