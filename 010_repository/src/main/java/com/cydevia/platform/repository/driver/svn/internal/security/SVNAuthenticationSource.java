/*
 * Authenticates logins against an SVN repository and manages its users, groups, role assignments
 * and path ACLs. checkCredentials opens a session with the given login and password and classifies
 * the outcome. User, group and ACL work goes to a PlainSVNAuthManager built in the constructor
 * from three file paths in the default repository's properties. Role lists and user-to-role
 * assignments are stored through the repository config service, under the global context or under
 * a given context. A change that actually alters a config is saved and then mirrored into
 * auth-manager groups; context groups are named by createGroupName.
 */
package com.cydevia.platform.repository.driver.svn.internal.security;

import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.driver.svn.internal.SVNRepositoryFactoryInitializer;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.spi.security.AuthenticationSourcePermission;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.platform.spi.security.RolesConfig;
import com.cydevia.platform.spi.security.UserRolesConfig;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.File;
import java.net.ConnectException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.TrustManager;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * Implementation for {@link IAuthenticationSource} interface
 * for SVN driver.
 * 
 */
public class SVNAuthenticationSource implements IAuthenticationSource {

    /**
     * The three PROP_ keys are looked up in the default repository's properties and passed to
     * PlainSVNAuthManager. The four _CFG_ID values are the configuration ids for role lists and
     * user-to-role assignments, each in a global and a per-context form.
     */
    public static final String PROP_PASSWD_FILE = "passwd.file";
    public static final String PROP_ACCESS_FILE = "access.file";
    public static final String PROP_HTTDPASSFILE = "httpdpass.path";
    public static final String GLOBAL_ROLES_CFG_ID = "com.cydevia.platform.security.global-roles";
    public static final String GLOBAL_USER_ROLES_CFG_ID = "com.cydevia.platform.security.global-user-roles";
    public static final String CONTEXT_ROLES_CFG_ID = "com.cydevia.platform.security.context-roles";
    public static final String CONTEXT_USER_ROLES_CFG_ID = "com.cydevia.platform.security.context-user-roles";
    /**
     * Every global role read and save uses this context. removeUserFromRoles also walks its
     * subcontexts to clear per-context assignments.
     */
    public static final IContextId GLOBAL_CONTEXT = ContextId.getGlobalContextId("default");

    private static Logger log = Logger.getLogger(SVNAuthenticationSource.class);
    
    /**
     * Always created in the constructor as a PlainSVNAuthManager. synchronizeBackendSecurity casts
     * it back to that class, so any other ISVNAuthManager here would make that method throw
     * ClassCastException.
     */
    private ISVNAuthManager authManager;
    /**
     * Stored as a string and parsed again on each checkCredentials call. A bad URI therefore
     * surfaces only at login time, wrapped in a RuntimeException.
     */
    private String repositoryURL;

    private IRepositoryConfigService rcs;
    private IContextService cs;
    /**
     * Kept for isAccessFileReadable and the fatal banner; it is null when the repository
     * properties lack access.file.
     */
    private String accessFile;

    public SVNAuthenticationSource(IRepositoryConfigService rcs, IContextService cs,
                                       Map repositories) {
        this.rcs = rcs;
        this.cs = cs;
        // Only the "default" entry of the raw map is used. Without it the constructor throws
        // before the URL is read or the auth manager is built.
        IRepositoryInfo info = (IRepositoryInfo) repositories.get("default");
        if ( info == null ) {
            throw new IllegalArgumentException("The default repository configuration is missing");
        }
        this.repositoryURL = info.getRepositoryUri().toString();
        String httpdPassPath = info.getRepositoryProperties().getProperty(PROP_HTTDPASSFILE);
        String passwdFile = info.getRepositoryProperties().getProperty(PROP_PASSWD_FILE);
        accessFile = info.getRepositoryProperties().getProperty(PROP_ACCESS_FILE);
        
        // Because this runs in the constructor, it has already happened by the time
        // checkCredentials calls SVNRepositoryFactory.create.
        SVNRepositoryFactoryInitializer.init();
        authManager = new PlainSVNAuthManager(passwdFile, accessFile, httpdPassPath);
    }

    @Override
    public boolean checkCredentials(final String login, final String password) {
        try {
            // An SVNException from parsing or creating the repository skips the inner handling. It
            // goes to the outer catch and is wrapped as a plain RuntimeException.
            SVNURL url = SVNURL.parseURIEncoded(repositoryURL);
            SVNRepository repo = SVNRepositoryFactory.create(url);
            try {
                // The supplied provider is ignored and getFirstAuthentication is the only source
                // of credentials. So only the login and password passed in can make the check
                // succeed.
                ISVNAuthenticationManager authManager = new ISVNAuthenticationManager() {

                    public void setAuthenticationProvider(ISVNAuthenticationProvider provider) {
                    }

                    // Returning true makes SVNKit send the credentials up front rather than
                    // waiting for the server to ask.
                    public boolean isAuthenticationForced() {
                        return true;
                    }

                    public ISVNProxyManager getProxyManager(SVNURL svnurl) throws SVNException {
                        return null;
                    }

                    // With null here a rejected first attempt gets no second try, so one wrong
                    // password ends the check.
                    public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) throws SVNException {
                        return null;
                    }

                    public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) throws SVNException {
                        // Only password authentication is answered. For any other kind null is
                        // returned, so a server demanding something else cannot be logged into
                        // here.
                        if ( org.tmatesoft.svn.core.auth.ISVNAuthenticationManager.PASSWORD.equals(kind) ) {
                            return new SVNPasswordAuthentication(login, password, false);
                        }
                        return null;
                    }

                    public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication)
                            throws SVNException {
                    }

                    public void acknowledgeTrustManager(TrustManager manager) {
                    }

                    // Values are in milliseconds: 1000*60 = 60,000 ms, one minute to connect.
                    public int getConnectTimeout(SVNRepository repository) {
                        return 1000*60;
                    }

                    public int getReadTimeout(SVNRepository repository) {
                        // 1000*60*60 = 3,600,000 ms, so a read may wait up to one hour.
                        return 1000*60*60;
                    }

                    public TrustManager getTrustManager(SVNURL svnurl) throws SVNException {
                        return null;
                    }
                    
                };
                repo.setAuthenticationManager(authManager);
                // The connection test is where the server checks the credentials, so wrong ones
                // raise SVNAuthenticationException here.
                repo.testConnection();
                // Path "" at revision -1 is the repository root at the latest revision. NONE means
                // the credentials worked but nothing exists at the URL. The RuntimeException
                // thrown then is not an SVNException, so no catch below takes it, though the
                // finally block still closes the session.
                SVNNodeKind kind = repo.checkPath("", -1L);
                if (kind == SVNNodeKind.NONE) {
                    throw new RuntimeException("Invalid repository location " + repositoryURL);
                }
                return true;
            } catch (SVNCancelException e) {
            } catch (SVNAuthenticationException e) {
                log.debug("SVN Authentication failed: "+e.getLocalizedMessage(), e);
                // Wrong credentials give false, as IAuthenticationSource says, so that the caller
                // reports a failed login; the details go only to the debug log.
                return false;
            } catch (SVNException e) {
                // ExceptionUtils.findException locates a ConnectException in e. That case is
                // reported as an unreachable server rather than a bad location.
                if (ExceptionUtils.findException(e, ConnectException.class) != null) {
                    throw new RuntimeException("Connection to the repository with URL " + repositoryURL + " does not work", e);
                }
                // This matches on the text of e.toString(), so it depends on the exact wording the
                // server error carries.
                if (e.toString().contains("405 Method Not Allowed")) {
                    throw new RuntimeException("Invalid repository location " + repositoryURL, e);
                }
                // The root message is preferred when there is one, so a DAV request failure nested
                // inside another error still matches the code test below.
                SVNErrorMessage errorMessage = e.getErrorMessage();
                if (errorMessage != null && errorMessage.getRootErrorMessage() != null) {
                    errorMessage = errorMessage.getRootErrorMessage();
                }
                if (errorMessage != null && SVNErrorCode.RA_DAV_REQUEST_FAILED.equals(errorMessage.getErrorCode())) {
                    log.error("Unexpected error during login: "+e.getLocalizedMessage(), e);
                    // The user sees only the localized message; the full exception goes to the
                    // error log just above.
                    throw new UserFriendlyRuntimeException(Localization.getString("login.unexpectedProblemDuringLogin"));
                }
                // Any other SVN error is wrapped unchanged, so the caller sees an exception, not a
                // false login.
                throw new RuntimeException(e);
            } finally {
                // Runs on every outcome of the inner block: success, the false return, and each
                // exception thrown above.
                repo.closeSession();
            }  
        } catch (SVNException e) {
            throw new RuntimeException(e);
        }
        // Reached only after an SVNCancelException, which is caught without action. A cancellation
        // therefore counts as a failed login.
        return false;
    }

    /**
     * Users count as manageable exactly when listing them succeeds; any RuntimeException from
     * getUsers gives false.
     */
    public boolean canManageUsers() {
        try {
            authManager.getUsers();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
        
    }
    
    /**
     * createUser, removeUser, changePassword and userExists call the auth manager directly and
     * leave role configurations untouched. removeUserFromRoles also clears the configurations.
     */
    public void createUser(String userName, String password) {
        authManager.createUser(userName, password);
    }

    public void removeUser(String userName) {
        authManager.deleteUser(userName);
    }

    public void changePassword(String userName, String password) {
        authManager.changePassword(userName, password);
    }
    
    public boolean userExists(String userName) {
        return authManager.userExists(userName);
    }
    
    public void removeUserFromRoles(String userName) {
        // The global assignments are saved only if removeUser reports a change, so a user without
        // global roles causes no write.
        UserRolesConfig cfg = readGlobalUserRolesForUpdate();
        if (cfg != null && cfg.removeUser(userName)) {
            rcs.saveConfiguration(GLOBAL_USER_ROLES_CFG_ID, GLOBAL_CONTEXT, cfg);
        }

        // Each subcontext's assignment config is checked independently. A context with no such
        // config is skipped, and only changed configs are saved.
        List allContexts = cs.getAllSubcontextIds(GLOBAL_CONTEXT);
        for (Iterator iter = allContexts.iterator(); iter.hasNext();) {
            IContextId ctx = (IContextId) iter.next();
            UserRolesConfig userRoles = (UserRolesConfig) rcs.getConfigurationForUpdate(CONTEXT_USER_ROLES_CFG_ID, ctx);
            if (userRoles != null && userRoles.removeUser(userName)) {
                rcs.saveConfiguration(CONTEXT_USER_ROLES_CFG_ID, ctx, userRoles);
            }
        }
        // After the configs are cleared the user is also deleted from the auth manager, the same
        // call removeUser makes.
        removeUserAccessFile(userName);
    }

    public Set getGlobalRoles() {
        // The returned IConfig is used without a null check. Only its data may be absent, which
        // gives an empty set.
        IConfig config = rcs.getReadConfiguration(GLOBAL_ROLES_CFG_ID, GLOBAL_CONTEXT);
        RolesConfig rolesConfig = (RolesConfig) config.getData();
        return rolesConfig != null ? rolesConfig.getRoles() : new HashSet();
    }

    public void createGlobalRole(String roleId) {
        RolesConfig gr = readGlobalRolesForUpdate();
        // addRole returning false, for example for a role already present, skips the save.
        // Creating a role twice writes nothing.
        if ( gr.addRole(roleId) ) {
            rcs.saveConfiguration(GLOBAL_ROLES_CFG_ID, GLOBAL_CONTEXT, gr);
        }
    }

    public void removeGlobalRole(String roleId) {
        RolesConfig gr = readGlobalRolesForUpdate();
        // Removing the role from the role list and from user assignments are independent steps.
        // The second runs even when the role list did not hold roleId.
        if (gr.removeRole(roleId)) {
            rcs.saveConfiguration(GLOBAL_ROLES_CFG_ID, GLOBAL_CONTEXT, gr);
        }
        
        UserRolesConfig urc = readGlobalUserRolesForUpdate();
        if ( urc.removeRole(roleId) ) {
            rcs.saveConfiguration(GLOBAL_USER_ROLES_CFG_ID, GLOBAL_CONTEXT, urc);
            // The auth-manager group is deleted only when some user assignment actually held the
            // role. A role nobody had leaves a group of that name alone.
            removeGroupAccessFile(roleId);
        }
    }

    public void removeGlobalRoleFromUser(String userName, String roleId) {
        UserRolesConfig cfg = readGlobalUserRolesForUpdate();
        // The config is saved before the auth-manager group changes, and neither happens when the
        // user lacked the role.
        if(cfg.removeUserRole(userName, roleId)) {
            rcs.saveConfiguration(GLOBAL_USER_ROLES_CFG_ID, GLOBAL_CONTEXT, cfg);
            removeUserFromGroupAccessFile(userName, roleId);
        }
    }

    public void addGlobalRoleToUser(String userName, String roleId) {
        UserRolesConfig cfg = readGlobalUserRolesForUpdate();
        // A repeated assignment returns false from addUserRole, so it neither saves nor touches
        // the auth manager.
        if(cfg.addUserRole(userName, roleId)) {
            rcs.saveConfiguration(GLOBAL_USER_ROLES_CFG_ID, GLOBAL_CONTEXT, cfg);
            addUserToGroupAccessFile(userName, roleId);
        }
    }

    private RolesConfig readGlobalRolesForUpdate() {
        // A repository with no global roles yet starts from an empty config, as a context does.
        RolesConfig gr = (RolesConfig) rcs.getConfigurationForUpdate(GLOBAL_ROLES_CFG_ID, GLOBAL_CONTEXT);
        return gr != null ? gr : new RolesConfig();
    }

    private UserRolesConfig readGlobalUserRolesForUpdate() {
        // A repository with no global user roles yet starts from an empty config, as a context
        // does, so the first assignment creates it.
        UserRolesConfig cfg = (UserRolesConfig) rcs.getConfigurationForUpdate(GLOBAL_USER_ROLES_CFG_ID, GLOBAL_CONTEXT);
        return cfg != null ? cfg : new UserRolesConfig();
    }

    private UserRolesConfig getGlobalUserRolesInternal() {
        // Returns the raw data, which may be null; callers substitute an empty set.
        IConfig config = rcs.getReadConfiguration(GLOBAL_USER_ROLES_CFG_ID, GLOBAL_CONTEXT);
        return (UserRolesConfig) config.getData();
    }

    public Set getUsersForGlobalRole(String roleId) {
        UserRolesConfig rolesConfig = getGlobalUserRolesInternal();
        return rolesConfig != null ? rolesConfig.getUsersWithRole(roleId) : new HashSet();
    }

    public IVersionedCollection getGlobalRolesForUser(final String userName) {
        // The config is read once and captured. getVersion and getCollection then answer from the
        // same snapshot, so the roles always match the version reported.
        final IConfig config = rcs.getReadConfiguration(GLOBAL_USER_ROLES_CFG_ID, GLOBAL_CONTEXT);
        return new IVersionedCollection() {
            public long getVersion() {
                return config.getVersion();
            }

            public Collection getCollection() {
                UserRolesConfig rolesConfig = (UserRolesConfig) config.getData();
                // Roles are looked up again on each getCollection call, but always from the
                // captured data, never from a fresh read.
                return rolesConfig != null ? rolesConfig.getUserRoles(userName) : new HashSet();
            }
        };
    }
    
    public Set getContextRoles(IContextId ctx) {
        if(ctx == null) {
            // Rejected explicitly, since a null context has no config to read.
            throw new IllegalArgumentException("Null context id not allowed.");
        }
        IConfig config = rcs.getReadConfiguration(CONTEXT_ROLES_CFG_ID, ctx);
        RolesConfig rolesConfig = (RolesConfig) config.getData();
        return rolesConfig != null ? rolesConfig.getRoles() : new HashSet();
    }

    public void createContextRole(IContextId ctx, String roleId) {
        RolesConfig rolesConfig = (RolesConfig) rcs.getConfigurationForUpdate(CONTEXT_ROLES_CFG_ID, ctx);
        // A context with no role config yet starts empty, so its first role creates the config.
        if ( rolesConfig == null ) {
            rolesConfig = new RolesConfig();
        }
        if ( rolesConfig.addRole(roleId) ) {
            rcs.saveConfiguration(CONTEXT_ROLES_CFG_ID, ctx, rolesConfig);
        }
    }

    public void removeContextRole(IContextId ctx, String roleId) {
        RolesConfig rolesConfig = (RolesConfig) rcs.getConfigurationForUpdate(CONTEXT_ROLES_CFG_ID, ctx);
        if ( rolesConfig == null ) {
            rolesConfig = new RolesConfig();
        }
        if ( rolesConfig.removeRole(roleId) ) {
            rcs.saveConfiguration(CONTEXT_ROLES_CFG_ID, ctx, rolesConfig);
        }
        // Assignment cleanup runs even if the role list had no such role. It is skipped only when
        // the context has no user-role config.
        UserRolesConfig urc = (UserRolesConfig) rcs.getConfigurationForUpdate(CONTEXT_USER_ROLES_CFG_ID, ctx);
        if ( urc != null && urc.removeRole(roleId) ) {
            rcs.saveConfiguration(CONTEXT_USER_ROLES_CFG_ID, ctx, urc);
            // The group removed is the context-qualified name, for example "alpha-dev" for role
            // "dev" in context "alpha".
            removeGroupAccessFile(createGroupName(roleId, ctx));
        }
    }
    
    public void addContextRoleToUser(String userName, String roleId, IContextId ctx) {
        UserRolesConfig userRoles = (UserRolesConfig) rcs.getConfigurationForUpdate(CONTEXT_USER_ROLES_CFG_ID, ctx);
        if ( userRoles == null ) {
            userRoles = new UserRolesConfig();
        }
        // The save and group assignment happen only when addUserRole reports a change. Assigning a
        // role a user already has is a no-op.
        if ( userRoles.addUserRole(userName, roleId) ) {
            rcs.saveConfiguration(CONTEXT_USER_ROLES_CFG_ID, ctx, userRoles);
            addUserToGroupAccessFile(userName, createGroupName(roleId, ctx));
        }
    }
    
    public void removeContextRoleFromUser(String userName, String roleId, IContextId ctx) {
        UserRolesConfig userRoles = (UserRolesConfig) rcs.getConfigurationForUpdate(CONTEXT_USER_ROLES_CFG_ID, ctx);
        if ( userRoles == null ) {
            userRoles = new UserRolesConfig();
        }
        // An absent config is replaced by an empty one, so removal from it reports no change and
        // nothing is saved or resigned.
        if ( userRoles.removeUserRole(userName, roleId) ) {
            rcs.saveConfiguration(CONTEXT_USER_ROLES_CFG_ID, ctx, userRoles);
            removeUserFromGroupAccessFile(userName, createGroupName(roleId, ctx));
        }
    }

    public Set getUsersForContextRole(String roleId, IContextId ctx) {
        // The IConfig returned for the context is dereferenced directly; only null data falls back
        // to an empty set.
        UserRolesConfig userRoles = (UserRolesConfig) rcs.getReadConfiguration(CONTEXT_USER_ROLES_CFG_ID, ctx).getData();
        return userRoles != null ? userRoles.getUsersWithRole(roleId) : new HashSet();
    }
    
    public IVersionedCollection getContextRolesForUser(final String userName, IContextId ctx) {
        // Same snapshot behaviour as getGlobalRolesForUser, but for the given context's
        // assignments.
        final IConfig config = rcs.getReadConfiguration(CONTEXT_USER_ROLES_CFG_ID, ctx);
        return new IVersionedCollection() {
            public long getVersion() {
                return config.getVersion();
            }

            public Collection getCollection() {
                UserRolesConfig rolesConfig = (UserRolesConfig) config.getData();
                return rolesConfig != null ? rolesConfig.getUserRoles(userName) : new HashSet();
            }
        };
    }
    
    private String createGroupName(String roleId, IContextId contextId) {
        // must correspond to the assembly in PlainSVNAuthManager
        String projectId = contextId.getContextName();
        // A context without a name yields the bare role id, the same name a global role uses. So
        // global "dev" and such a context's "dev" map to one group "dev"; with context name
        // "alpha" the result is "alpha-dev".
        if (projectId == null) {
            return roleId;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(projectId);
            sb.append('-');
            sb.append(roleId);
            return sb.toString();
        }
    }

    /**
     * Removes the given userid from the access file.
     * 
     * @param userId the userid to remove
     */
    private void removeUserAccessFile(String userId) {
        // Makes the same auth-manager call as removeUser.
        authManager.deleteUser(userId);
    }

    /**
     * Removes the given group from the access file.
     * 
     * @param groupid the group to remove
     */
    private void removeGroupAccessFile(String groupid) {
        authManager.deleteGroup(groupid);
    } 

    /**
     * Removes the given userid from the given groupid.
     */
    private void removeUserFromGroupAccessFile(String userId, String groupId) {
        // resignGroup is the auth-manager call that undoes assignGroup below.
        authManager.resignGroup(userId, groupId);
    }

    /**
     * Used for both global roles, with the bare role id, and context roles, with the name from
     * createGroupName.
     */
    private void addUserToGroupAccessFile(String userId, String groupId) {
        authManager.assignGroup(userId, groupId);
    }
    
    public void setDefaultHatForGlobalRole(String role, String hatId) {
        RolesConfig gr = readGlobalRolesForUpdate();
        // Saved only when setDefaultHatForRole reports a change, so setting the same hat again
        // writes nothing.
        if(gr.setDefaultHatForRole(role, hatId)) {
            rcs.saveConfiguration(GLOBAL_ROLES_CFG_ID, GLOBAL_CONTEXT, gr);
        }
    }

    public String getDefaultHatForGlobalRole(String role) {
        IConfig config = rcs.getReadConfiguration(GLOBAL_ROLES_CFG_ID, GLOBAL_CONTEXT);
        RolesConfig rolesConfig = (RolesConfig) config.getData();
        // Null when no global roles data is stored; otherwise whatever RolesConfig returns for the
        // role.
        return rolesConfig != null ? rolesConfig.getDefaultHatForRole(role) : null;
    }
    
    public void setDefaultHatForContextRole(IContextId ctx, String role, String hatId) {
        RolesConfig rolesConfig = (RolesConfig) rcs.getConfigurationForUpdate(CONTEXT_ROLES_CFG_ID, ctx);
        // As with context roles, a missing config starts empty, so a hat can be set before any
        // role is created here.
        if ( rolesConfig == null ) {
            rolesConfig = new RolesConfig();
        }
        if ( rolesConfig.setDefaultHatForRole(role, hatId) ) {
            rcs.saveConfiguration(CONTEXT_ROLES_CFG_ID, ctx, rolesConfig);
        }
    }

    public String getDefaultHatForContextRole(IContextId ctx, String role) {
        if ( ctx == null ) {
            throw new IllegalArgumentException("Null context id not allowed.");
        }
        IConfig config = rcs.getReadConfiguration(CONTEXT_ROLES_CFG_ID, ctx);
        RolesConfig rolesConfig = (RolesConfig) config.getData();
        // Same lookup as the global variant, but on the context's role config.
        return rolesConfig != null ? rolesConfig.getDefaultHatForRole(role) : null;
    }

    public ISecurityService.IBackendSecuritySynchronizationResult synchronizeBackendSecurity(
            final ISecurityService securityService,
            Collection<String> passwordsModifiedByUser, Collection<IContextId> contextsWithUserRolesConfigChange) {
        // The assembler delegates to createGroupName, so groups built during synchronization match
        // those built by role assignment here.
        return ((PlainSVNAuthManager)authManager).synchronizeBackendSecurity(securityService,
                passwordsModifiedByUser, contextsWithUserRolesConfigChange,
                new PlainSVNAuthManager.IContextGroupNameAssembler() {
                    @Override
                    public String createGroupName(String roleId, IContextId ctxId) {
                        return SVNAuthenticationSource.this.createGroupName(roleId, ctxId);
                    }
        });
    }

    @Override
    public void setUserACL(String path, String login, String rights) {
        // Every ACL method below delegates one-to-one to the auth manager, passing null as its
        // first argument.
        authManager.setUserACL(null, path, login, rights);
    }

    @Override
    public void delUserACL(String path, String login) {
        authManager.delUserACL(null, path, login);
    }

    @Override
    public String getUserACLRights(String path, String login) {
        return authManager.getUserACLRights(null, path, login);
    }

    @Override
    public Map<String, String> getUserACLRights(String path) {
        return authManager.getUserACLRights(null, path);
    }

    @Override
    public Map<String, String> getGroupACLRights(String path) {
        return authManager.getGroupACLRights(null, path);
    }
    
    @Override
    public void setGroupACL(String path, String group, String rights) {
        authManager.setGroupACL(null, path, group, rights);
    }

    @Override
    public void delGroupACL(String path, String group) {
        authManager.delGroupACL(null, path, group);
    }

    @Override
    public String getGroupACLRights(String path, String group) {
        return authManager.getGroupACLRights(null, path, group);
    }

    @Override
    public boolean hasACL(String path) {
        return authManager.hasACL(null, path);
    }

    @Override
    public Map<String, List<String>> getEffectiveGroupsAndUsers(List<String> path, boolean invertCydeviaPermissions) {
        return authManager.getEffectiveGroupsAndUsers(null, path, invertCydeviaPermissions);
    }
    
    @Override
    public Map<String, List<String>> getEffectiveUsers(List<String> path, boolean invertCydeviaPermissions) {
        return authManager.getEffectiveUsers(null, path, invertCydeviaPermissions);
    }

    @Override
    public List<String> getOverridenPaths(String path) {
        return authManager.getOverridenPaths(null, path);
    }
    
    @Override
    public Collection getAllUsers() {
        return authManager.getUsers();
    }
    
    @Override
    public Collection getAllRoles() {
        // The groups known to the auth manager, including context-qualified names such as
        // "alpha-dev", are returned as the roles.
        return authManager.getGroups();
    }
    
    @Override
    public Collection<String> getAllSections() {
        return authManager.getSections();
    }

    @Override
    public Map<String, Set<String>> patch(String data) {
        // The data string is passed through unparsed, and the auth manager's result map is
        // returned as is.
        return authManager.patch(data);
    }

    @Override
    public AuthenticationSourcePermission getAuthSrcPermission(String path, String login) {
        return authManager.getAuthSrcPermission(path, login);
    }

    @Override
    public boolean checkExistsAndIsValid() {
        // This checks the same conditions as isAccessFileReadable, but also logs a fatal banner
        // naming the file when the check fails.
        boolean result = isAccessFileReadable();
        // The banner is logged at fatal level each time the check fails; the method itself only
        // returns false and does not stop anything.
        if (!result) {
            log.fatal("\n*******************************************************************\n"
                    + " CYDEVIA SERVER IS NOT ABLE TO ACCESS THE 'access' FILE!\n"
                    + " The file " + accessFile + " does not exist or cannot be read by Cydevia or is empty."
                    + "\n Please configure the file correctly or set the property "
                    + "com.cydevia.platform.persistence.IAuthSrcPermissionService.allowed=false"
                    + "\n TERMINATING"
                    + "\n*******************************************************************");
        }
        return result;
    }
    public boolean isAccessFileReadable() {
        // A null or blank path fails before any file access. Otherwise the file must exist, be
        // readable and be longer than zero bytes, so an existing but empty access file of length 0
        // returns false.
        if (accessFile == null || accessFile.trim().isEmpty()) {
            return false;
        }
        File file = new File(accessFile);
        if (!file.exists() || !file.canRead() || file.length() <= 0) {
            return false;
        }
        return true;
    }
    
    @Override
    public void delGroupsAndACL(String groupsPrefix, String aclPrefix) {
        // The group prefix and ACL prefix go to the auth manager with null between them.
        authManager.delGroupsAndACL(groupsPrefix, null, aclPrefix);
    }

    @Override
    public boolean copyACLRights(@NotNull String from, @NotNull String to) {
        // Both paths are annotated non-null. The boolean result comes straight from the auth
        // manager.
        return authManager.copyACLRights(null, from, to);
    }

}
