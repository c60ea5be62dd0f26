/*
 * Policy over user and role administration. Each operation comes as a boolean can-query and a
 * check variant declared to throw PermissionDeniedException. The operations cover users, global
 * roles, roles scoped to an IContextId, and assigning either kind of role to a user. The names
 * match ISecurityService's user and role operations one to one.
 */
package com.cydevia.platform.security;

import com.cydevia.subterra.base.data.identification.IContextId;

public interface IUserManagementPolicy {

    boolean canCreateUser(String userName);

    boolean canChangePassword(String userName);

    boolean canRemoveUser(String userName);

    boolean canCreateGlobalRole(String globalRoleName);

    boolean canRemoveGlobalRole(String globalRoleName);

    /**
     * Context roles are judged together with the IContextId they belong to, so the same role name
     * can be answered per context.
     */
    boolean canCreateContextRole(String contextRoleName, IContextId contextId);

    boolean canRemoveContextRole(String contextRoleName, IContextId contextId);

    boolean canAddGlobalRoleToUser(String roleName, String userName);

    boolean canRemoveGlobalRoleFromUser(String roleName, String userName);

    boolean canAddContextRoleToUser(String roleName, String userName, IContextId contextId);

    boolean canRemoveContextRoleFromUser(String roleName, String userName, IContextId contextId);

    /**
     * The check methods mirror the can methods in order and arguments, reporting a refusal through
     * PermissionDeniedException instead of a boolean.
     */
    void checkCanCreateUser(String userName) throws PermissionDeniedException;

    void checkCanChangePassword(String userName) throws PermissionDeniedException;

    void checkCanRemoveUser(String userName) throws PermissionDeniedException;

    void checkCanCreateGlobalRole(String globalRoleName) throws PermissionDeniedException;

    void checkCanRemoveGlobalRole(String globalRoleName) throws PermissionDeniedException;

    void checkCanCreateContextRole(String contextRoleName, IContextId contextId) throws PermissionDeniedException;

    void checkCanRemoveContextRole(String contextRoleName, IContextId contextId) throws PermissionDeniedException;

    void checkCanAddGlobalRoleToUser(String roleName, String userName) throws PermissionDeniedException;

    void checkCanRemoveGlobalRoleFromUser(String roleName, String userName) throws PermissionDeniedException;

    void checkCanAddContextRoleToUser(String roleName, String userName, IContextId contextId) throws PermissionDeniedException;

    void checkCanRemoveContextRoleFromUser(String roleName, String userName, IContextId contextId) throws PermissionDeniedException;

}
