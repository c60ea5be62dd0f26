package com.cydevia.platform.security;

import com.cydevia.platform.spi.security.IPermissionFactory;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Entry point for authentication, subjects, acting as another user, permission checks, and user
 * and role management.
 */
public interface ISecurityService {
    Subject getCurrentSubject();

    /**
     * The subject that doAsSystemUser installs as the current one.
     */
    Subject getSystemUserSubject();

    /**
     * Returns the user name for the current subject.
     *
     * @see #getSubjectUser(Subject)
     *
     * @return The user name.
     */
    String getCurrentUser();

    /**
     * Returns the user name for the given subject.
     *
     * @see #getCurrentUser()
     *
     * @param subject The subject.
     * @return The user name.
     */
    String getSubjectUser(Subject subject);

    /**
     * Returns the credentials for the current subject.
     *
     * @param key The key for the requested credentials.
     * @return The {@link IUserCredentials credentials} corresponding to the given
     *         parameter.
     */
    IUserCredentials getCurrentUserCredentials(String key);

    /**
     * Returns the credentials for the given subject.
     *
     * @param subject The subject.
     * @param key The key for the requested credentials.
     *
     * @return The {@link IUserCredentials credentials} corresponding to the given
     *         parameter.
     */
    IUserCredentials getSubjectCredentials(Subject subject, String key);

    /**
     * Authenticates the user independently of a subject.
     *
     * @param userName user name, non-null.
     * @param domain domain, may be null.
     * @param password password of the user.
     * @throws AuthenticationFailedException if cannot authenticate with provided parameter.
     */
    void authenticate(@NotNull String userName, @Nullable String domain,
                      @NotNull String password) throws AuthenticationFailedException;

    /**
     * Unlike authenticate, this returns the logged-in subject. A failure throws
     * AuthenticationFailedException.
     */
    Subject login(String userName, String domain, String password) throws AuthenticationFailedException;

    /**
     * Logs in the user with the given token.
     *
     * @param userName user name, non-null.
     * @param token token of the user.
     * @return subject of the user.
     * @throws AuthenticationFailedException if cannot authenticate with provided parameter.
     */
    @NotNull
    Subject loginWithToken(@NotNull String userName, @NotNull String token) throws AuthenticationFailedException;

    Subject loginUserFromVault(String userName, String password) throws AuthenticationFailedException;

    void logout(Subject subject);

    /**
     * Runs the runnable with the system user subject set as the current subject.
     *
     * @param runnable The runnable to be run.
     *
     * @return The object returned by the runnable's run() method.
     */
    Object doAsSystemUser(PrivilegedExceptionAction runnable) throws Exception;

    /**
     * Variant for actions without checked exceptions, so it declares none.
     */
    <T> T doAsSystemUser(PrivilegedAction<T> runnable);

    /**
     * Runs the runnable with the given subject set as the current subject.
     *
     * @param subject The subject to set as the current one.
     * @param runnable The runnable to be run.
     *
     * @return The object returned by the runnable's run() method.
     */
    Object doAsUser(Subject subject, PrivilegedExceptionAction runnable) throws Exception;

    /**
     * Variant for actions without checked exceptions, so it declares none.
     */
    Object doAsUser(Subject subject, PrivilegedAction runnable);

    boolean canManageUsers();

    /**
     * Creates a new user with the given name and password.
     *
     * @throws UnsupportedOperationException when user cannot be created
     */
    void createUser(String user, String password) throws UnsupportedOperationException;

    /**
     * Changes password of the given user.
     *
     * @param user The user.
     * @param password The new password.
     */
    void changePassword(String user, String password);

    /**
     * Removes the given user.
     *
     * @param user The user.
     */
    void removeUser(String user);

    /**
     * Builds a permission from its full name, such as "com.cydevia.security.login".
     */
    IPermission constructPermission(String name);

    /**
     * Checks the current subject. LoginPolicy passes a null context here to check without one.
     */
    boolean hasPermission(IPermission permission, IContextId context);

    boolean hasPermission(Subject subject, IPermission permission, IContextId context);

    boolean hasPermission(String user, IPermission permission, IContextId context);

    boolean hasPermission(Collection roles, IPermission permission, IContextId context);

    /**
     * The check methods report a denial by throwing PermissionDeniedException instead of returning
     * a boolean.
     */
    void checkPermission(IPermission permission, IContextId context) throws PermissionDeniedException;

    void checkPermission(Subject subject, IPermission permission, IContextId context) throws PermissionDeniedException;

    void checkPermission(String user, IPermission permission, IContextId context) throws PermissionDeniedException;

    Collection getGlobalRoles();

    void createGlobalRole(String role);

    void removeGlobalRole(String role);

    Collection getContextRoles(IContextId context);

    void createContextRole(String role, IContextId context);

    void removeContextRole(String role, IContextId context);

    Collection getUsersForGlobalRole(String role);

    Collection getUsersForContextRole(String role, IContextId context);

    Collection getUsersWithContextRole(IContextId context);

    void addGlobalRoleToUser(String role, String user);

    void removeGlobalRoleFromUser(String role, String user);

    void addContextRoleToUser(String role, String user, IContextId context);

    void removeContextRoleFromUser(String role, String user, IContextId context);

    //
    // In case you need "globally defined" and "context defined" roles separated
    //
    Collection getRolesForUser(String user);

    /**
     * Returns both global and context roles. getContextRolesForUser returns only the roles defined
     * in the context.
     */
    Collection getRolesForUser(String user, IContextId context);

    Collection getContextRolesForUser(String user, IContextId context);

    /**
     * Returns one map entry per given context.
     */
    @SuppressWarnings("rawtypes")
    Map<IContextId, Collection<String>> getRolesForUser(String user, IContextId... contexts);

    @SuppressWarnings("rawtypes")
    Map<IContextId, Collection<String>> getContextRolesForUser(String user, IContextId... contexts);

    IPermissionFactory findPermissionFactory(String prefix);

    List<IPermission> getParentPermissions(IPermission permission);

    /**
     * Global and context roles each have their own default hat setting.
     */
    void setDefaultHatForGlobalRole(String role, String hat);

    String getDefaultHatForGlobalRole(String role);

    void setDefaultHatForContextRole(IContextId context, String role, String hat);

    String getDefaultHatForContextRole(IContextId context, String role);

    /**
     * Outcome of synchronizeBackendSecurity, rendered as HTML.
     */
    interface IBackendSecuritySynchronizationResult {
        /**
         * Synchronization details.
         */
        String toHTMLString();
    }

    IBackendSecuritySynchronizationResult synchronizeBackendSecurity(Collection<String> projects, Collection<IContextId> controlledUsers);

    /**
     * Offers a can and a check method for each user and role change in this service.
     */
    IUserManagementPolicy getUserManagementPolicy();

    /**
     * Check whether there is a license for specified addon.
     */
    boolean hasAddonLicense(@NotNull String id);
}
