/*
 * Builds IPermission objects by reflection: constructPermission calls the public one-String
 * constructor of the configured class with the permission name. When no class was set, or null was
 * set, it falls back to Permission. The description is stored as given and returned unchanged.
 */
package com.cydevia.platform.spi.security;

import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericPermissionFactory implements IPermissionFactory {
    @Nullable
    private String description;
    private Class permissionClass;

    public GenericPermissionFactory()
    {
    }

    public void setDescription(@Nullable String description)
    {
        this.description = description;
    }


    public void setPermissionClass(@Nullable Class<IPermission> permissionClass)
    {
        this.permissionClass = permissionClass;
    }

    @NotNull
    private Class<IPermission> getPermissionClass()
    {
        if (permissionClass == null)
        {
            // The default is written back into the field, and a later setPermissionClass call
            // still replaces it.
            permissionClass = Permission.class;
        }
        return permissionClass;
    }

    // ======================================================================
    // IPermissionFactory
    // ======================================================================

    @NotNull
    public IPermission constructPermission(@NotNull String name)
    {
        try {
            Class<IPermission> clazz = getPermissionClass();
            return clazz.getConstructor(String.class).newInstance(name);
        }
        catch (Exception e) {
            // Any reflection failure, including an exception thrown inside the constructor,
            // becomes an IllegalArgumentException with the original as its cause.
            throw (IllegalArgumentException) new IllegalArgumentException("Error occurred while constructing permission " + name).initCause(e);
        }
    }

    @Nullable
    public String getDescription()
    {
        return description;
    }
}
