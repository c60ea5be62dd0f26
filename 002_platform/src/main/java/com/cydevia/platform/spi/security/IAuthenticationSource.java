package com.cydevia.platform.spi.security;

import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * external authentication/authorization source.
 */
public interface IAuthenticationSource {

	/**
	 * Rights codes kept as plain strings, because the ACL methods below take and return rights as
	 * String rather than as AuthenticationSourcePermission.
	 */
	static final String NO_ACCESS = "";
	/**
	 * Read-only rights; compare with equals, since these are String values.
	 */
	static final String ACCESS_READ_ONLY = "r";
	/**
	 * Read and write rights; this is not a set of separate flags, so test for the whole code.
	 */
	static final String ACCESS_READWRITE = "rw";

	/**
	 * A collection together with its version.
	 */
	interface IVersionedCollection {
		/**
		 * Callers compare versions to avoid re-serializing an unchanged collection. A source that
		 * does not cache returns 0, as the role methods below describe.
		 */
		long getVersion ();
		/**
		 * Raw Collection; for the role methods it holds role names.
		 */
		Collection getCollection ();
	}

	/**
	 * Checks credentials in the system.
	 * @param userName The name of the user to check the authentication for.
	 * @param password The password of this user.
	 * @return true if the password is correct.
	 */
	boolean checkCredentials (String userName, String password);

	/**
	 * @return true if it is possible to create / delete / modify users with this source.
	 */
	boolean canManageUsers ();

	/**
	 * Creates a new user in the security user database.
	 * @param userName The user to be created.
	 * @param password The password of the user.
	 */
	void createUser (String userName, String password);

	/**
	 * Returns whether or not a user is already exists in the source
	 * @param userName The user name to check for.
	 * @return true if the user is defined in the source
	 */
	boolean userExists (String userName);

	/**
	 * Sets a new password for a user.
	 * @param userName The user to change the password for.
	 * @param password The new password to be set.
	 */
	void changePassword (String userName, String password);

	/**
	 * Permanently removes the user from the source
	 * @param userName User to remove
	 */
	void removeUser (String userName);

	/**
	 * Removes all Cydevia roles from a user.
	 * @param userName The user to remove all roles from.
	 */
	void removeUserFromRoles (String userName);

	/**
	 * @return A Set of known global Cydevia roles in the security system
	 */
	Set getGlobalRoles ();

	/**
	 * The IVersionedCollection class should be used as optimization
	 * from the outside caller for not reserializing these values
	 * if they are not modified.
	 * If the source does not support caching, just return
	 * new IVersionedCollection object with 0
	 * @param userName The user name.
	 * @return The IVersionedCollection object which holds the roles.
	 */
	IVersionedCollection getGlobalRolesForUser (String userName);

	/**
	 * Adds a new role to the global roles.
	 */
	void createGlobalRole (String roleName);

	/**
	 * Removes a role from the global roles.
	 * Roles associated with users are removed automatically.
	 */
	void removeGlobalRole (String roleName);

	/**
	 * Retrieves all users that are associated with a security role.
	 * @param roleName The role to select from.
	 */
	Set getUsersForGlobalRole (String roleName);

	/**
	 * Adds a new role to a user.
	 * @param userName The username to modify the role's association
	 * @param roleName The role to associate the user with.
	 */
	void addGlobalRoleToUser (String userName, String roleName);

	/**
	 * Removes a role from a user.
	 * @param userName The username to modify the role's association.
	 * @param roleName The role to disassociate the user from.
	 */
	void removeGlobalRoleFromUser (String userName, String roleName);

	/**
	 * @param ctx The context to select roles for.
	 * @return A Set of known roles for the given context.
	 */
	Set getContextRoles (IContextId ctx);

	/**
	 * The IVersionedCollection class should be used as optimization
	 * from the outside caller for not reserializing these values
	 * if they are not modified.
	 * If the source does not support caching, just return
	 * new IVersionedCollection object with 0
	 * @param userName The user name.
	 * @param ctx The context to retrieve roles for.
	 * @return The IVersionedCollection object which holds the roles.
	 */
	IVersionedCollection getContextRolesForUser (String userName, IContextId ctx);

	/**
	 * Adds a new role to a Cydevia context.
	 */
	void createContextRole (IContextId ctx, String roleName);

	/**
	 * Removes a role from a Cydevia context.
	 * Roles associated with users are removed automatically.
	 */
	void removeContextRole (IContextId ctx, String roleName);

	/**
	 * Retrieves all users that are associated with a security role.
	 * @param roleName The role to select from.
	 * @param ctx The context of the role.
	 */
	Set getUsersForContextRole (String roleName, IContextId ctx);

	/**
	 * Adds a new role to a user.
	 * @param userName The user to modify.
	 * @param roleName The role to associate the user with.
	 * @param ctx The context of the role.
	 */
	void addContextRoleToUser (String userName, String roleName, IContextId ctx);

	/**
	 * Removes a role from a user.
	 * @param userName The user to modify.
	 * @param roleName The role to disassociate the user from.
	 * @param ctx The context of the role.
	 */
	void removeContextRoleFromUser (String userName, String roleName, IContextId ctx);

	/**
	 * Sets the Default Hat for a Global Role.
	 * If the source does not support hats, just do nothing here.
	 * @param roleId The ID of the role. Can be <code>null</code>.
	 * @param hatId The default hat.
	 */
	void setDefaultHatForGlobalRole (String roleId, String hatId);

	/**
	 * Gets the Default Hat for a Global Role.
	 * If the source does not support hats, just return <code>null</code> here.
	 * @param roleId The ID of the role. Can be <code>null</code>.
	 * @return The default hat. Can be <code>null</code>.
	 */
	String getDefaultHatForGlobalRole (String roleId);

	/**
	 * Sets the Default Hat for a Context Role.
	 * If the source does not support hats, just do nothing here.
	 * @param contextId The ID of the context. Can NOT be <code>null</code>.
	 * @param roleId The ID of the role. Can be <code>null</code>.
	 * @param hatId The default hat.
	 */
	void setDefaultHatForContextRole (IContextId contextId, String roleId, String hatId);

	/**
	 * Gets the Default Hat for a Context Role.
	 * If the source does not support hats, just return <code>null</code> here.
	 * @param ctx The ID of the context. Can NOT be <code>null</code>.
	 * @param roleName The ID of the role. Can be <code>null</code>.
	 * @return The default hat. Can be <code>null</code>.
	 */
	String getDefaultHatForContextRole (IContextId ctx, String roleName);

	/**
	 * Synchronizes the backend security.
	 * @param secService The security service.
	 * @param userListToSync A list of the users to sync.
	 *                      If you really want to sync ALL, use <code>null</code>.
	 * @param contextListToSync The context list to sync. if you really want to
	 *                      sync every context use <code>null</code> for this.
	 * @return The result of the operation.
	 */
	ISecurityService.IBackendSecuritySynchronizationResult synchronizeBackendSecurity (ISecurityService secService, Collection <String> userListToSync, Collection <IContextId> contextListToSync);

	/**
	 * Sets the ACL of a user to the provided rights.
	 * @param userName User
	 * @param path Path to protect
	 * @param rights Rights to be set
	 */
	void setUserACL (String userName, String path, String rights);

	/**
	 * Removes the ACL of a user for the given path.
	 * @param user user name
	 * @param path Path to delete
	 */
	void delUserACL (String user, String path);

	/**
	 * Returns the user rights in string for the provided path
	 * @param userName user id
	 * @param path Path to query
	 * @return effective user rights
	 */
	String getUserACLRights (String userName, String path);

	/**
	 * Returns the ACL rights of a user.
	 * @param user user name
	 * @return map of paths to rights
	 */
	Map<String,String> getUserACLRights (String user);

	/**
	 * Returns the ACL rights of a group.
	 * @param user group name
	 * @return map of paths to rights
	 */
	Map<String,String> getGroupACLRights (String user);

	/**
	 * The same as {@link #setUserACL}, but for a group.
	 * @param group Group name
	 * @param path Path to protect
	 * @param rights Rights to be set
	 */
	void setGroupACL (String group, String path, String rights);

	/**
	 * Removes the ACL of a group for the given path.
	 * @param group group name
	 * @param path Path to delete
	 */
	void delGroupACL (String group, String path);

	/**
	 * Returns the group rights in string for the provided path.
	 * @param group group name
	 * @param path Path to query
	 */
	String getGroupACLRights (String group, String path);

	/**
	 * Checks if at least some rights are set for this path or its children.
	 * @param path Path to check
	 *
	 * @return true if at least some rights are set for this path or any of its children, or false if not
	 */
	boolean hasACL (String path);

	/**
	 * Gets both effective groups and users for the given paths.
	 * @param paths object paths to query
	 * @param gen generation flag
	 * @return Map with effective "user/role" (key) -> List of objects/contexts
	 */
	Map<String, List <String>> getEffectiveGroupsAndUsers (List <String> paths, boolean gen);

	/**
	 * Get only effective users and not effective groups.
	 * @param paths object paths to query
	 * @param gen generation flag
	 * @return Map with effective "user" (key) -> List of objects/contexts
	 */
	Map<String, List <String>> getEffectiveUsers (List <String> paths, boolean gen);

	/**
	 * Returns the complete list of all overriden objects of this ACL
	 * @param path path to query
	 * @return a list of Strings with the object paths
	 */
	List<String> getOverridenPaths (String path);

	/**
	 * @return A Collection of known users in the security system.
	 */
	Collection getAllUsers ();

	/**
	 * @return A Collection of known context roles + global roles in the security system.
	 */
	Collection getAllRoles ();

	/**
	 * @return A Collection of known sections
	 */
	Collection<String> getAllSections ();

	/**
	 * Patches a user/group.
	 * @param name the new added user or role name.
	 */
	Map<String, Set<String>> patch (String name);

	/**
	 * Returns the permission for Authentication source node and user
	 * @param userName user name
	 * @param node node
	 * @return the permission
	 */
	AuthenticationSourcePermission getAuthSrcPermission (String userName, String node);

    /**
     * Checks if the authentication source module is valid.
     * @return True if it is valid, False otherwise
     */
	boolean checkExistsAndIsValid();

	/**
	  * Removes ACLs and groups for the provided name (user or group).
	  * @param name user or group name
	  * @param foldername folder name
	  */
	void delGroupsAndACL (String name, String foldername);

	/**
	 * This method copies ACL rights from sourcePath to target path, so that all sub-paths are also considered.
	 * @param sourcePath paths to copy rights from
	 * @param targetPath paths to copy rights to
	 * @return <code>true</code> if it could set all the rights
	 */
	boolean copyACLRights (@NotNull String sourcePath, @NotNull String targetPath);
}
