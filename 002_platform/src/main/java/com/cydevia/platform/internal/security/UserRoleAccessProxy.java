/*
 * Answers whether a given assigned role may be modified within a context scope.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.subterra.base.data.identification.IContextId;

public interface UserRoleAccessProxy {

    public abstract boolean canModify(String assignedRole, IContextId scope);

}
