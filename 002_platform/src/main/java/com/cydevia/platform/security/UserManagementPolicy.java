/*
 * Decides whether the current subject may manage users, roles, role assignments and passwords, in
 * two parallel forms. The can* methods return a boolean from hasPermission, and the checkCan*
 * methods delegate to checkPermission, which reports denial with a PermissionDeniedException.
 * Global operations check against a null context, and context operations pass the given context.
 * Context role assignments also consult the registered user-role access proxy, when one is set,
 * before the permission check. Only the password methods use the user name; the role IDs are not
 * used.
 */
package com.cydevia.platform.security;

import com.cydevia.core.config.Configuration;
import com.cydevia.platform.internal.security.UserRoleAccessProxyRegistry;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.subterra.base.data.identification.IContextId;

public class UserManagementPolicy implements IUserManagementPolicy {
    private final ISecurityService securityService;
    private final IAuthenticationSource authSource;

    /**
     * Both collaborators are required, so a null one fails here instead of at the first check.
     */
    public UserManagementPolicy(ISecurityService securityService, IAuthenticationSource authSource) {
        if (securityService == null) {
            throw new IllegalArgumentException("securityService is null"); //$NON-NLS-1$
        }
        if (authSource == null) {
            throw new IllegalArgumentException("authSource is null"); //$NON-NLS-1$
        }
        this.securityService = securityService;
        this.authSource = authSource;
    }

    /**
     * The role-file access is checked first, so the security service is not asked when the proxy
     * refuses.
     */
    public boolean canAddContextRoleToUser(String userName, String roleId, IContextId ctx) {
        // Requires both write access to the user role file and the assignment permission in the context
        UserManagementPermission perm = new UserManagementPermission(true, UserManagementPermission.ACTION_MANAGE_ROLE_ASSIGNMENT);
        if (!canModifyUserRoleFile(ctx)) {
            return false;
        }
        return securityService.hasPermission(perm, ctx);
    }

    public boolean canAddGlobalRoleToUser(String userName, String roleId) {
        // Unlike the context variant, no role-file access check is made, and the null context
        // makes the check global.
        return securityService.hasPermission(new UserManagementPermission(true, UserManagementPermission.ACTION_MANAGE_ROLE_ASSIGNMENT), null);
    }

    public boolean canChangePassword(String userName) {
        ChangePasswordPermission perm = new ChangePasswordPermission(true, userName);
        // True only when all three conditions hold: the subject has ChangePasswordPermission for
        // this user, the authentication source knows the user, and the configured authentication
        // method is the default. The permission is tested first.
        if (securityService.hasPermission(perm, null) && authSource.userExists(userName) && Configuration.getInstance().security().isDefaultAuthMethod()) {
            return true;
        } else {
            return false;
        }
    }

    public void checkCanChangePassword(String userName) throws PermissionDeniedException {
        IPermission perm = new ChangePasswordPermission(true, userName);
        // A missing permission throws here, before the user and configuration checks run.
        securityService.checkPermission(perm, null);
        if (!authSource.userExists(userName) || !Configuration.getInstance().security().isDefaultAuthMethod()) {
            // The denial names the calling subject's user, not the target user, and carries the
            // standard message built with no veto permission.
            String calledBy = securityService.getSubjectUser(securityService.getCurrentSubject());
            throw new PermissionDeniedException(calledBy, perm, null);
        }
    }

    public boolean canCreateContextRole(String roleId, IContextId contextId) {
        return securityService.hasPermission(new UserManagementPermission(true, UserManagementPermission.ACTION_MANAGE_ROLE), contextId);
    }

    public boolean canCreateGlobalRole(String roleId) {
        return securityService.hasPermission(new UserManagementPermission(true, UserManagementPermission.ACTION_MANAGE_ROLE), null);
    }

    public boolean canCreateUser(String userName) {
        return securityService.hasPermission(new UserManagementPermission(true, UserManagementPermission.ACTION_MANAGE_USER), null);
    }

    public boolean canRemoveContextRole(String roleId, IContextId contextId) {
        return securityService.hasPermission(new UserManagementPermission(true, UserManagementPermission.ACTION_MANAGE_ROLE), contextId);
    }

    public boolean canRemoveContextRoleFromUser(String userName, String roleId, IContextId ctx) {
        // Requires both write access to the user role file and the assignment permission in the context
        UserManagementPermission perm = new UserManagementPermission(true, UserManagementPermission.ACTION_MANAGE_ROLE_ASSIGNMENT);
        if (!canModifyUserRoleFile(ctx)) {
            return false;
        }
        return securityService.hasPermission(perm, ctx);
    }

    public boolean canRemoveGlobalRole(String roleId) {
        return securityService.hasPermission(new UserManagementPermission(true, UserManagementPermission.ACTION_MANAGE_ROLE), null);
    }

    public boolean canRemoveGlobalRoleFromUser(String userName, String roleId) {
        return securityService.hasPermission(new UserManagementPermission(true, UserManagementPermission.ACTION_MANAGE_ROLE_ASSIGNMENT), null);
    }

    public boolean canRemoveUser(String userName) {
        return securityService.hasPermission(new UserManagementPermission(true, UserManagementPermission.ACTION_MANAGE_USER), null);
    }

    /**
     * Throwing counterpart of canModifyUserRoleFile: with no registered proxy it passes, and
     * otherwise a proxy refusal becomes a PermissionDeniedException for the current user, the
     * permission and the context.
     */
    private void checkUserRoleAccess(UserManagementPermission perm, IContextId ctx) {
        if (UserRoleAccessProxyRegistry.instance != null && !UserRoleAccessProxyRegistry.instance.canModify(securityService.getCurrentUser(), ctx)) {
            String calledBy = securityService.getCurrentUser();
            throw new PermissionDeniedException(calledBy, perm, ctx);
        }
    }

    /**
     * When no proxy is registered, role-file access adds no restriction.
     */
    private boolean canModifyUserRoleFile(IContextId ctx) {
        if (UserRoleAccessProxyRegistry.instance == null) {
            return true;
        }
        return UserRoleAccessProxyRegistry.instance.canModify(securityService.getCurrentUser(), ctx);
    }

    public void checkCanAddContextRoleToUser(String userName, String roleId, IContextId ctx) throws PermissionDeniedException {
        UserManagementPermission perm = new UserManagementPermission(true, UserManagementPermission.ACTION_MANAGE_ROLE_ASSIGNMENT);
        // The proxy access is checked before the permission, so a proxy refusal is what gets
        // reported even when the permission would also be denied.
        checkUserRoleAccess(perm, ctx);
        securityService.checkPermission(perm, ctx);
    }

    public void checkCanAddGlobalRoleToUser(String userName, String roleId) throws PermissionDeniedException {
        securityService.checkPermission(new UserManagementPermission(true, UserManagementPermission.ACTION_MANAGE_ROLE_ASSIGNMENT), null);
    }

    /**
     * Only the context matters here; the role ID does not change the check.
     */
    public void checkCanCreateContextRole(String roleId, IContextId contextId) throws PermissionDeniedException {
        securityService.checkPermission(new UserManagementPermission(true, UserManagementPermission.ACTION_MANAGE_ROLE), contextId);
    }

    public void checkCanCreateGlobalRole(String roleId) throws PermissionDeniedException {
        securityService.checkPermission(new UserManagementPermission(true, UserManagementPermission.ACTION_MANAGE_ROLE), null);
    }

    public void checkCanCreateUser(String userName) throws PermissionDeniedException {
        securityService.checkPermission(new UserManagementPermission(true, UserManagementPermission.ACTION_MANAGE_USER), null);
    }

    public void checkCanRemoveContextRole(String roleId, IContextId contextId) throws PermissionDeniedException {
        securityService.checkPermission(new UserManagementPermission(true, UserManagementPermission.ACTION_MANAGE_ROLE), contextId);
    }

    public void checkCanRemoveContextRoleFromUser(String userName, String roleId, IContextId ctx) throws PermissionDeniedException {
        UserManagementPermission perm = new UserManagementPermission(true, UserManagementPermission.ACTION_MANAGE_ROLE_ASSIGNMENT);
        // Same order as when adding a context role: proxy access first, then the assignment
        // permission in the context.
        checkUserRoleAccess(perm, ctx);
        securityService.checkPermission(perm, ctx);
    }

    public void checkCanRemoveGlobalRole(String roleId) throws PermissionDeniedException {
        securityService.checkPermission(new UserManagementPermission(true, UserManagementPermission.ACTION_MANAGE_ROLE), null);
    }

    public void checkCanRemoveGlobalRoleFromUser(String userName, String roleId) throws PermissionDeniedException {
        securityService.checkPermission(new UserManagementPermission(true, UserManagementPermission.ACTION_MANAGE_ROLE_ASSIGNMENT), null);
    }

    /**
     * Uses the same permission as checkCanCreateUser, so removing and creating users are not told
     * apart.
     */
    public void checkCanRemoveUser(String userName) throws PermissionDeniedException {
        securityService.checkPermission(new UserManagementPermission(true, UserManagementPermission.ACTION_MANAGE_USER), null);
    }
}
