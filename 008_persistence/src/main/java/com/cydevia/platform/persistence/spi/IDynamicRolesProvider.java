package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.model.IPObject;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Adds roles to the given set instead of returning them; a user who fits no dynamic role leaves
 * the set unchanged.
 */
public interface IDynamicRolesProvider {
    /**
     * Fill dynamic roles for <b>user</b> to <b>roles</b> if <b>user</b> fulfills the dynamic role.
     * 
     * @param roles the roles that will be given to user
     * @param user the user that is checked
     * @param context context that can be considered when assigning the roles
     */
    void fillDynamicRoles(@NotNull Set<String> roles, @NotNull String user,
            @NotNull IPObject context);
}
