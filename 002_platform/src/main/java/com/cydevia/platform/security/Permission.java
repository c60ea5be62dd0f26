package com.cydevia.platform.security;

import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A permission known by its name alone: no parents, no dynamic roles, in no custom set. Subclasses
 * add the hierarchy; two permissions of the same name are equal.
 */
public class Permission implements IPermission
{
    /**
     * No permissions; the parents of a permission that has none.
     */
    @NotNull
    public static final IPermission[] EMPTY = new IPermission[0];

    @NotNull
    protected final String name;

    public Permission(@NotNull String name)
    {
        this.name = name;
    }

    @Override
    @NotNull
    public String getName()
    {
        return name;
    }

    @Override
    @NotNull
    public IPermission[] getParentPermissions()
    {
        return EMPTY;
    }

    @Override
    @NotNull
    public Collection<String> getDynamicRoles(@Nullable String user)
    {
        return Collections.emptyList();
    }

    /**
     * Custom sets group objects, so a permission without an object is in none.
     */
    @Override
    @Nullable
    public Boolean isInCustomSet(@Nullable String setName)
    {
        return Boolean.FALSE;
    }

    /**
     * Builds the exception thrown when this permission is the reason why the original permission
     * was denied.
     */
    @NotNull
    public PermissionDeniedException denied(@Nullable String user, @Nullable IPermission originalPermission, @Nullable IContextId contextId)
    {
        return new PermissionDeniedException(user, originalPermission, contextId, this);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Permission && name.equals(((Permission) o).name);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        return name;
    }
}
