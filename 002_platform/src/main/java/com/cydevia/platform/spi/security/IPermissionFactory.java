package com.cydevia.platform.spi.security;

import com.cydevia.platform.security.IPermission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementations must never return null from constructPermission; the description alone may be
 * null.
 */
public interface IPermissionFactory
{

    /**
     * @return The description or <code>null</code>.
     */
    @Nullable
    String getDescription();

    /**
     * @param name The name of the permission to construct. Not <code>null</code>.
     * @return The constructed permission. Not <code>null</code>.
     */
    @NotNull
    IPermission constructPermission(@NotNull String name);

}
