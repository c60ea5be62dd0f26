package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.model.IPObject;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Accepts a null user and, per its annotation, always returns a collection, possibly empty.
 */
public interface IDynamicRolesProviderRegistry {

    /**
     * Retrieves the dynamic roles for a specified user at a specified context.
     * A dynamic role is a role which might be or might not be assigned to certain user
     * depending on circumstances.
     */
    @NotNull
    Collection<String> getDynamicRoles(@Nullable final String user, @NotNull IPObject context);

}
