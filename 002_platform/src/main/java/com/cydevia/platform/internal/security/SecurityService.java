/*
 * Authenticates users and answers permission and role questions for the platform. Dependencies are
 * injected through setters: the authentication source (once only), exactly one system user, the
 * context service, the ACL provider and the shutdown service. initializeService must then run so
 * the system user's Subject exists. Logins either check credentials against the authentication
 * source or, when the default auth method is off, go through the LDAP and SSO provider services;
 * either way the result is a read-only Subject. Permission checks resolve a user's combined global
 * and context roles through versioned caches and a per-transaction map, then pass them to a
 * PermissionResolver that is built lazily as the system user.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.core.config.Configuration;
import com.cydevia.platform.TransactionLocal;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.IPrototypeInfoProvider;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.IUserCredentials;
import com.cydevia.platform.security.IUserManagementPolicy;
import com.cydevia.platform.security.LoginPermission;
import com.cydevia.platform.security.Permission;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.platform.security.UserManagementPolicy;
import com.cydevia.platform.security.auth.SSOAuthenticationProvider;
import com.cydevia.platform.security.auth.TokenLoginManager;
import com.cydevia.platform.security.auth.UserAuthenticationProvider;
import com.cydevia.platform.shutdown.IShutdownService;
import com.cydevia.platform.spi.cache.IgnorePermissionsContext;
import com.cydevia.platform.spi.security.IACLConfigProvider;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.platform.spi.security.IPermissionFactory;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SecurityService implements ISecurityService {

    /**
     * Built-in role names. ROLE_EVERYONE is added to every user's global roles, ROLE_ADMIN grants
     * every permission in the role-based check, and removeGlobalRole silently ignores all three.
     */
    public static final String ROLE_ADMIN = "admin";
    public static final String ROLE_USER = "user";
    public static final String ROLE_EVERYONE = "everyone";

    /**
     * Source string passed to login when initializeService logs in the system user.
     */
    private static final String LOGIN_SOURCE_INTERNAL = "system";
    private static Logger log = Logger.getLogger(SecurityService.class);

    /**
     * Normalises the context id: a null id and the generic global id both become the "default"
     * global context. For example, hasPermission(user, perm, null) is checked against the default
     * global context.
     */
    @NotNull
    private static IContextId fixContextId(@Nullable IContextId contextId) {
        // map a missing or generic global context id to the default global context
        if (contextId == null || ContextId.getGlobalContextId().equals(contextId)) {
            contextId = ContextId.getGlobalContextId("default");
        }
        return contextId;
    }

    /**
     * Set only when initializeService logs in the system user, so it stays null until then. logout
     * compares subjects by identity with this field to refuse logging it out.
     */
    private Subject SYSTEM_USER = null;
    /**
     * Injected by setSystemUser. It must be present before initializeService, login, authenticate
     * or any user-based permission check, because all of them call getLogin on it.
     */
    private SystemUser systemUser = null;
    /**
     * Login of the user who has complete access
     */
    final String adminUserName;

    private IAuthenticationSource authSource = null;
    IContextService ctxService;
    IACLConfigProvider aclConfigProvider;
    private IUserManagementPolicy userManagementPolicy;
    private KnownContextsCache knownCache;
    private PermissionResolver permResolver;
    /**
     * Static, so it is shared by all instances. It holds whichever resolver getPermissionResolver
     * returned most recently.
     */
    private static PermissionResolver lastPermissionResolver;
    /**
     * Guards the lazy creation of both knownCache and permResolver, so each is built at most once
     * per instance.
     */
    private final Object permResolverInitLock = new Object();
    private IPrototypeInfoProvider prototypeInfoProvider;
    private final SecurityServiceCache sscache = new SecurityServiceCache();

    /**
     * Permission factories keyed by name prefix, sorted in reverse natural order. A prefix that
     * extends another sorts after it naturally and so comes first here. For example, "a.b" is
     * tried before "a", which lets the more specific factory win in findPermissionFactory.
     */
    private final Map permissionFactories = new TreeMap(Collections.reverseOrder());
    /**
     * Maps a permission name to a list of permission names it depends on. Filled by
     * setPermissionDependencies.
     */
    private final Map permissionDependencies = new HashMap();
    private IShutdownService shutdownService;

    /**
     * Per-thread cache of the current user name. logout clears it only on the calling thread, and
     * hasPermissionImpl saves, clears and restores it around resolver calls.
     */
    final ThreadLocal<String> currentUserCache = new ThreadLocal<String>();
    /**
     * When set on a thread, getCurrentSubject returns the system user's Subject directly instead
     * of reading the access-control context. hasPermissionImpl sets it while the resolver runs.
     */
    private final ThreadLocal<Boolean> fastDoAsSystemUser = new ThreadLocal<Boolean>();
    /**
     * Per-transaction cache of SetOfRoles, keyed by an Arrays.asList(userName, contextId) pair.
     * The role-changing methods remove affected entries only from the calling transaction's map.
     */
    private final TransactionLocal<Map<Object, SetOfRoles>> rolesTxCache = new TransactionLocal<Map<Object, SetOfRoles>>() {
        @Override
        protected Map<Object, SetOfRoles> initialValue() {
            return new HashMap<Object, SetOfRoles>();
        }
    };

    public SecurityService() {
        // The admin login is read from configuration once, at construction. hasPermissionImpl
        // grants this user everything.
        adminUserName = Configuration.getInstance().userManagement().adminUser();
    }

    public void setShutdownService(IShutdownService shutdownService) {
        this.shutdownService = shutdownService;
    }

    public void setContainerPrototypeProvider(@NotNull IPrototypeInfoProvider containerPrototypeProvider) {
        this.prototypeInfoProvider = containerPrototypeProvider;
    }

    /**
     * Throws if no authentication source was injected. The system property defaults to "true", and
     * the source's validity is checked only while it is true. If the source is invalid, shutdown
     * is requested and false is returned so that initializeService stops early.
     */
    private boolean checkAuthSource() {
        if (authSource == null) {
            throw new RuntimeException("There is no contribution of IAuthenticationSource");
        }
        boolean allowed = Boolean.valueOf(System.getProperty("com.cydevia.platform.persistence.IAuthSrcPermissionService.allowed", "true"));
        if (allowed && !authSource.checkExistsAndIsValid()) {
            shutdownService.shutdown("Start Failed: Cydevia can not access the 'access' file");
            return false;
        }
        return true;
    }

    /**
     * Checks the auth source, creates the user-management policy, then logs in the system user.
     * That login must succeed before SubjectNDC receives this service and before doAsSystemUser
     * has a real subject.
     */
    public void initializeService() {
        if (!checkAuthSource()) {
            return;
        }
        userManagementPolicy = new UserManagementPolicy(this, authSource);
        // Bad credentials end the loop and request shutdown. A RuntimeException keeps retry true,
        // so the loop waits and retries without limit until the login succeeds or the thread is
        // interrupted.
        boolean retry = false;
        //Login() accesses the repository.
        //This can throw an exception, so do retry logic here.
        do {
            try {
                SYSTEM_USER = login(systemUser.getLogin(), systemUser.getPassword(),
                        LOGIN_SOURCE_INTERNAL);
                // Registered with SubjectNDC only after a successful login, so it never sees a
                // service with a null system Subject.
                SubjectNDC.setSecurityService(this);
                retry = false;
            } catch (AuthenticationFailedException e) {
                log
                        .fatal("\n*******************************************************************\n"
                                + " CYDEVIA SERVER IS NOT ABLE TO LOG INTO SVN!\n"
                                + " Unable to log into repository, or credentials of cydevia system svn user '"
                                + systemUser.getLogin()
                                + "' are invalid.\n"
                                + " Please check that your apache+svn server is running and that paths+credentials defined in cydevia.properties are valid.\n"
                                + " If necessary, please correct your system settings.\n"
                                + " TERMINATING\n"
                                + "*******************************************************************");
                shutdownService.shutdown("Start Failed: System user credentials are invalid");
                retry = false;
            } catch (RuntimeException e) {
                // The error banner is logged only on the first failure; later failures just wait
                // and log the "Rechecking" line.
                if (!retry) {
                    retry = true;
                    log
                            .error("\n*******************************************************************\n"
                                    + " REPOSITORY CONNECTION ERROR!\n "
                                    + e.getLocalizedMessage()
                                    + ".\n"
                                    + " Please check whether the repository is running or correct your system settings.\n"
                                    + " WAITING FOR CONNECTION AVAILABILITY\n"
                                    + "*******************************************************************");
                    // print stacktrace only if debug-mode enabled
                    if (log.isDebugEnabled()) {
                        log.error("REPOSITORY CONNECTION ERROR", e);
                    }
                }
                try {
                    // Waits 10000 ms, that is 10 seconds, between connection attempts.
                    Thread.sleep(10000L);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and returns. SYSTEM_USER then stays null and
                    // SubjectNDC is never set.
                    Thread.currentThread().interrupt();
                    return;
                }
                log.info("Rechecking repository connection...");
            }
        } while (retry);
    }

    private KnownContextsCache getKnownCache() {
        synchronized (permResolverInitLock) {
            if (knownCache == null) {
                knownCache = new KnownContextsCache(ctxService);
            }
            return knownCache;
        }
    }

    /**
     * The resolver is constructed inside doAsSystemUser, so its constructor runs as the system
     * user; that requires initializeService to have completed first. The static last-resolver
     * field is refreshed on every call, not only on creation.
     */
    private PermissionResolver getPermissionResolver() {
        synchronized (permResolverInitLock) {
            if (permResolver == null) {
                permResolver = (PermissionResolver) this.doAsSystemUser(new PrivilegedAction() {
                    @Override
                    public Object run() {
                        return new PermissionResolver(SecurityService.this, ctxService, aclConfigProvider, getKnownCache(), prototypeInfoProvider);
                    }
                });
            }
            SecurityService.lastPermissionResolver = permResolver;
            return permResolver;
        }
    }
    @Nullable
    public static PermissionResolver getLastPermissionResolver() {
        return SecurityService.lastPermissionResolver;
    }

    public void setContextService(IContextService ctxService) {
        if (ctxService == null) {
            throw new IllegalArgumentException("ctxService is null");
        }
        this.ctxService = ctxService;
    }

    public void setACLConfigProvider(IACLConfigProvider aclConfigProvider) {
        if (aclConfigProvider == null) {
            throw new IllegalArgumentException("aclConfigProvider is null");
        }
        this.aclConfigProvider = aclConfigProvider;
    }

    /**
     * While fastDoAsSystemUser is set on this thread, the system Subject is returned without
     * entering doAs. Otherwise the Subject bound to the current access-control context is
     * returned.
     */
    public Subject getCurrentSubject() {
        return (fastDoAsSystemUser.get() != null)
                ? getSystemUserSubject() : Subject.getSubject(AccessController.getContext());
    }

    public Subject getSystemUserSubject() {
        return SYSTEM_USER;
    }

    /**
     * A null user name is never cached, so threads without a subject repeat the lookup on every
     * call.
     */
    public String getCurrentUser() {
        String currentUser = currentUserCache.get();
        if (currentUser == null) {
            currentUserCache.set(currentUser = this.getSubjectUser(this.getCurrentSubject()));
        }
        return currentUser;
    }

    /**
     * Uses only the first UserPrincipal. After logout the principal is destroyed, so this returns
     * null for that Subject.
     */
    public String getSubjectUser(Subject subj) {
        if (subj == null) {
            return null;
        }
        Set users = subj.getPrincipals(UserPrincipal.class);
        if (users.size() == 0) {
            return null;
        }
        UserPrincipal user = (UserPrincipal) users.iterator().next();
        if (user.isDestroyed()) {
            return null;
        }
        return user.getName();
    }

    public IUserCredentials getCurrentUserCredentials(String credentialsKey) {
        return getSubjectCredentials(getCurrentSubject(), credentialsKey);
    }

    /**
     * An exact key match wins, and otherwise the "default" credentials are returned. For example,
     * a request for key "x" on a Subject holding only "default" credentials returns the default
     * ones. A destroyed credential reached during iteration makes the whole lookup return null.
     */
    public IUserCredentials getSubjectCredentials(Subject subj, String credentialsKey) {
        if (subj == null) {
            return null;
        }
        Set credSet = subj.getPublicCredentials(UserCredentials.class);

        IUserCredentials defaultCr = null;

        Iterator iter = credSet.iterator();
        while (iter.hasNext()) {
            UserCredentials creds = (UserCredentials) iter.next();
            if (creds.isDestroyed()) {
                return null;
            }
            if (creds.getKey().equals(credentialsKey)) {
                return creds;
            }
            if (creds.getKey().equals("default")) {
                defaultCr = creds;
            }
        }
        return defaultCr;
    }

    @Override
    public void authenticate(@NotNull String userName, @Nullable String password, @NotNull String source) throws AuthenticationFailedException {
        assertUserNameAndSourceNotNull(userName, source);
        if (log.isInfoEnabled()) {
            log.info("User " + userName + " tries to authenticate from " + source);
        }
        if (!Configuration.getInstance().security().isDefaultAuthMethod() && !systemUser.getLogin().equals(userName)) {
            UserAuthenticationProvider userAuthProvider = PlatformContext.getPlatform().lookupService(UserAuthenticationProvider.class);
            userAuthProvider.ldapAuthenticate(userName, password, source);
        } else {
            new LoginHelper(authSource).authenticate(userName, password);
        }
        if (log.isInfoEnabled()) {
            log.info("User " + userName + " authenticated from " + source);
        }
    }

    @Override
    public Subject login(String userName, String password, String source) throws AuthenticationFailedException {
        assertUserNameAndSourceNotNull(userName, source);

        if (Configuration.getInstance().security().isDefaultAuthMethod() || systemUser.getLogin().equals(userName)) {
            return loginImpl(userName, password, source);
        }

        UserAuthenticationProvider userAuthProvider = PlatformContext.getPlatform().lookupService(UserAuthenticationProvider.class);
        SSOAuthenticationProvider ssoAuthProvider = PlatformContext.getPlatform().lookupService(SSOAuthenticationProvider.class);
        userAuthProvider.ldapAuthenticate(userName, password, source);
        IUserCredentials credentials = ssoAuthProvider.ensureSSOUser(userName);
        userName = credentials.getLoginId();
        password = credentials.getPassword();

        return loginImpl(userName, password, source);
    }

    @NotNull
    private Subject loginImpl(@NotNull String userName, @Nullable String password, @NotNull String source) throws AuthenticationFailedException {
        Subject subj = new Subject();
        new LoginHelper(authSource).loginImpl(subj, userName, password, source);
        subj.setReadOnly();
        return subj;
    }

    /**
     * Throws IllegalArgumentException naming the first null argument, checking userName before
     * source.
     */
    private void assertUserNameAndSourceNotNull(@NotNull String userName, @NotNull String source) {
        if (userName == null) {
            throw new IllegalArgumentException("userName is null");
        }
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
    }

    @NotNull
    @Override
    public Subject loginWithToken(@NotNull String token, @NotNull String source) throws AuthenticationFailedException {
        // Each token login uses a new TokenLoginManager.
        return new TokenLoginManager().login(token, source);
    }

    /**
     * Shared credential check against an authentication source. Used by both authenticate and
     * loginImpl, and it fills a Subject only after the check succeeds.
     */
    public static class LoginHelper {
        @NotNull
        private final IAuthenticationSource authSource;

        public LoginHelper(@NotNull IAuthenticationSource authSource) {
            this.authSource = authSource;
        }

        public void loginImpl(@NotNull Subject subject, @NotNull String userName, @Nullable String password,
                              @NotNull String source) throws AuthenticationFailedException {
            if (log.isInfoEnabled()) {
                log.info("User " + userName + " tries to log in from " + source);
            }
            authenticate(userName, password);
            if (log.isInfoEnabled()) {
                log.info("User " + userName + " logged in from " + source);
            }
            // Adds one UserPrincipal and credentials under the key "default".
            // getSubjectCredentials falls back to that key when the requested key is absent.
            subject.getPrincipals().add(new UserPrincipal(userName));
            subject.getPublicCredentials().add(new UserCredentials("default", userName, password));
        }

        /**
         * The same localized failure is thrown whether the user is unknown or the password is
         * wrong.
         */
        private void authenticate(@NotNull String userName, @Nullable String password) throws AuthenticationFailedException {
            if (!authSource.checkCredentials(userName, password)) {
                if (log.isInfoEnabled()) {
                    log.info("User " + userName + " is not known or invalid password was provided");
                }
                throw new AuthenticationFailedException(Localization.getString("login.invalidPasswordOrLoginname"));
            }
        }
    }

    /**
     * Resolves stored credentials by vault key. With the default auth method it goes through the
     * normal login path. Otherwise the vault user is mapped by ensureSSOUser, and the resulting
     * login id and password are checked by loginImpl.
     */
    public Subject loginUserFromVault(String userVaultKey, String source) throws AuthenticationFailedException {
        UserAccountVault vault = UserAccountVault.getInstance();
        UserAccountVault.Credentials credentials = vault.getCredentialsForKey(userVaultKey);
        String user = credentials.getUser();

        if (Configuration.getInstance().security().isDefaultAuthMethod()) {
            return login(user, credentials.getPassword(), source);
        }

        SSOAuthenticationProvider ssoAuthProvider = PlatformContext.getPlatform().lookupService(SSOAuthenticationProvider.class);
        IUserCredentials ssoCredentials = ssoAuthProvider.ensureSSOUser(user);

        return loginImpl(ssoCredentials.getLoginId(), ssoCredentials.getPassword(), source);
    }

    /**
     * Destroys the first UserPrincipal and every UserCredentials of the Subject, so later
     * getSubjectUser and getSubjectCredentials calls return null. Only the calling thread's cached
     * user name is cleared.
     */
    public void logout(Subject subj) {
        if (subj == SYSTEM_USER) {
            throw new IllegalArgumentException("System user can not be logged out.");
        }
        if (log.isInfoEnabled()) {
            log.info("User " + getSubjectUser(subj) + " has been logged out");
        }

        Set principals = subj.getPrincipals(UserPrincipal.class);
        if (principals.size() != 0) {
            UserPrincipal user = (UserPrincipal) principals.iterator().next();
            user.destroy();
        }

        Set credSet = subj.getPublicCredentials(UserCredentials.class);

        Iterator iter = credSet.iterator();
        while (iter.hasNext()) {
            UserCredentials cred = (UserCredentials) iter.next();
            cred.destroy();
        }
        currentUserCache.remove();
    }

    /**
     * Runs the action through SubjectNDC with the system Subject. That Subject is null until
     * initializeService has logged in.
     */
    public Object doAsSystemUser(PrivilegedExceptionAction action) throws Exception {
        return doAsUser(SYSTEM_USER, action);
    }

    public <T> T doAsSystemUser(PrivilegedAction<T> action) {
        return (T) doAsUser(SYSTEM_USER, action);
    }

    public Object doAsUser(Subject user, PrivilegedExceptionAction action) throws Exception {
        return SubjectNDC.doAs(user, action);
    }

    public Object doAsUser(Subject user, PrivilegedAction action) {
        return SubjectNDC.doAs(user, action);
    }

    /**
     * The user-based overloads all end in hasPermissionImpl(String, ...), which applies the user
     * special cases before any role is looked up.
     */
    public boolean hasPermission(IPermission permission, IContextId contextId) {
        return hasPermission(getCurrentUser(), permission, contextId);
    }

    public boolean hasPermission(Subject user, IPermission permission, IContextId contextId) {
        return hasPermission(getSubjectUser(user), permission, contextId);
    }

    public boolean hasPermission(String user, IPermission permission, IContextId contextId) {
        return hasPermissionImpl(user, permission, contextId).isGranted();
    }

    /**
     * Role-based check with no user. It skips the admin and system user rules and the
     * context-existence check, and goes straight to the role rules.
     */
    public boolean hasPermission(Collection roles, IPermission permission, IContextId contextId) {
        return this.hasPermissionImpl(null, new SetOfRoles(roles), permission, fixContextId(contextId)).isGranted();
    }

    /**
     * Decision order: a null user is denied; the configured admin user is granted; the system user
     * is granted everything except LoginPermission; a context unknown to KnownContextsCache is
     * denied; otherwise the user's roles come from the transaction cache. For example, a null
     * context becomes the default global context before the existence check.
     */
    private PermissionAssignment hasPermissionImpl(String user, IPermission permission, IContextId contextId) {
        if (user == null) {
            return PermissionAssignment.DENIED_NULL_USER; // user is null
        }
        if (user.equals(adminUserName)) {
            return PermissionAssignment.GRANTED_ADMIN_USER;
        }
        if (user.equals(systemUser.getLogin())) {
            // We don't allow system user to log in
            return permission instanceof LoginPermission ? PermissionAssignment.DENIED_SYSTEM_USER_NOT_ALLOWED_TO_LOG_IN : PermissionAssignment.GRANTED_SYSTEM_USER;
        }
        contextId = fixContextId(contextId);
        if (!getKnownCache().contextExists(contextId)) {
            return PermissionAssignment.DENIED_NON_EXISTENT_CONTEXT; // this context does not exist
        }
        return hasPermissionImpl(user, getRolesForUserInternal(user, contextId), permission, contextId);
    }

    /**
     * The admin role grants immediately. For example,
     * "com.cydevia.persistence.object.instance./default/${TimePoint}.read" matches the prefix, the
     * ".read" suffix and the token after the prefix, so it is granted without the resolver. Every
     * other name goes to the PermissionResolver.
     */
    private PermissionAssignment hasPermissionImpl(@Nullable String userName, @NotNull SetOfRoles roles, @NotNull IPermission permission, @NotNull IContextId contextId) {
        if (roles.contains(ROLE_ADMIN)) {
            return PermissionAssignment.GRANTED_ADMIN_ROLE;
        }
        final String permName = permission.getName();
        // read access to timepoint instances is always granted
        final String prefix = "com.cydevia.persistence.object.instance./default/";
        if (permName.startsWith(prefix) && permName.endsWith(".read")
            && permName.indexOf("${TimePoint}", prefix.length()) >= 0) {
            return PermissionAssignment.GRANTED_TIMEPOINTS;
        }

        // The thread's cached user name is cleared while fastDoAsSystemUser is set. Otherwise
        // getCurrentUser inside the resolver would return the caller's cached name instead of the
        // system user's. It is restored afterwards, even when the cached value was null.
        final String currentUser = currentUserCache.get();
        currentUserCache.remove();
        try {
            final boolean fastDoAs = (fastDoAsSystemUser.get() != null);
            try {
                fastDoAsSystemUser.set(true);
                return getPermissionResolver().hasPermission(userName, roles, permission, contextId);
            } finally {
                // Only the outermost call removes the flag, so a nested permission check does not
                // end a fast system context it did not start.
                if (!fastDoAs) {
                    fastDoAsSystemUser.remove();
                }
            }
        } finally {
            currentUserCache.set(currentUser);
        }
    }

    public void checkPermission(IPermission permission, IContextId contextId) throws PermissionDeniedException {
        checkPermission(getCurrentSubject(), permission, contextId);
    }

    public void checkPermission(Subject user, IPermission permission, IContextId contextId) throws PermissionDeniedException {
        checkPermission(getSubjectUser(user), permission, contextId);
    }

    /**
     * On denial, when the deciding permission is a Permission, that Permission builds the
     * exception itself. Otherwise a generic PermissionDeniedException carries the deciding
     * permission.
     */
    public void checkPermission(String user, IPermission permission, IContextId contextId) throws PermissionDeniedException {
        PermissionAssignment reason = hasPermissionImpl(user, permission, contextId);
        if (!reason.isGranted()) {
            IPermission permReason = reason.getPermission();
            if (permReason instanceof Permission) {
                throw ((Permission) permReason).denied(user, permission, contextId);
            }
            throw new PermissionDeniedException(user, permission, contextId, permReason);
        }
    }

    /**
     * The three built-in roles are added to the source's global roles, and the set is returned
     * read-only.
     */
    public Collection getGlobalRoles() {
        Set result = authSource.getGlobalRoles();
        result.add(ROLE_USER);
        result.add(ROLE_ADMIN);
        result.add(ROLE_EVERYONE);
        return Collections.unmodifiableCollection(result);
    }

    public void createGlobalRole(String roleId) {
        userManagementPolicy.checkCanCreateGlobalRole(roleId);
        authSource.createGlobalRole(roleId);
    }

    /**
     * The policy check runs before the built-in check. A built-in role can therefore still make
     * the policy throw; if the policy passes, the call returns without removing it.
     */
    public void removeGlobalRole(String roleId) {
        if (roleId == null) {
            throw new IllegalArgumentException("RoleId must not be null");
        }
        userManagementPolicy.checkCanRemoveGlobalRole(roleId);
        if (ROLE_USER.equals(roleId) || ROLE_ADMIN.equals(roleId) || ROLE_EVERYONE.equals(roleId)) {
            return;
        }
        authSource.removeGlobalRole(roleId);
    }

    public Collection getContextRoles(IContextId ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("Null context not allowed!");
        }
        return authSource.getContextRoles(ctx);
    }

    /**
     * Rejects a second call even if the first call passed null.
     */
    public void setAuthSource(IAuthenticationSource authSource) {
        if (this.authSource != null) {
            throw new IllegalStateException("Auth Source can be set only once.");
        }
        this.authSource = authSource;
    }

    /**
     * Requires a list with exactly one entry, which is cast to SystemUser.
     */
    public void setSystemUser(List users) {
        if (users.size() != 1) {
            throw new IllegalArgumentException("Exactly one system user is required, not " + users.size());
        }
        systemUser = (SystemUser) users.get(0);
    }

    public boolean canManageUsers() {
        return authSource.canManageUsers();
    }

    public void changePassword(String userName, String password) {
        userManagementPolicy.checkCanChangePassword(userName);
        authSource.changePassword(userName, password);
    }

    public IUserManagementPolicy getUserManagementPolicy() {
        return userManagementPolicy;
    }

    /**
     * Every new user receives the everyone role in the authentication source right after creation.
     */
    public void createUser(String userName, String password) throws UnsupportedOperationException {
        userManagementPolicy.checkCanCreateUser(userName);
        authSource.createUser(userName, password);
        authSource.addGlobalRoleToUser(userName, ROLE_EVERYONE);
    }

    /**
     * Order: policy check, license removal, then the account, then its role assignments.
     */
    public void removeUser(String userName) {
        userManagementPolicy.checkCanRemoveUser(userName);
        LicenseSecurityManager.getLicenseManager().removeUser(userName);
        authSource.removeUser(userName);
        authSource.removeUserFromRoles(userName);
    }

    /**
     * The policy check is skipped inside IgnorePermissionsContext. Afterwards the calling
     * transaction's cached roles for this user and context are dropped, so the next permission
     * check in that transaction rereads them.
     */
    public void addContextRoleToUser(String userName, String roleId, IContextId ctx) {
        if (userName == null) {
            throw new IllegalArgumentException("UserName can't be null");
        }
        if (roleId == null) {
            throw new IllegalArgumentException("RoleID can't be null");
        }
        if (ctx == null) {
            throw new IllegalArgumentException("ctx can't be null");
        }
        if (!IgnorePermissionsContext.isIn()) {
            userManagementPolicy.checkCanAddContextRoleToUser(userName, roleId, ctx);
        }
        authSource.addContextRoleToUser(userName, roleId, ctx);
        invalidateRolesCacheEntry(userName, ctx);
    }

    @Override
    public void addGlobalRoleToUser(String userName, String roleId) {
        if (userName == null) {
            throw new IllegalArgumentException("UserName can't be null");
        }
        if (roleId == null) {
            throw new IllegalArgumentException("RoleID can't be null");
        }
        userManagementPolicy.checkCanAddGlobalRoleToUser(userName, roleId);
        authSource.addGlobalRoleToUser(userName, roleId);
        // Global role changes drop only the transaction cache entry for the user and the default
        // global context.
        invalidateRolesCacheEntry(userName, ContextId.getGlobalContextId("default"));
    }

    /**
     * {@inheritDoc}
     */
    public Collection getUsersForContextRole(String roleId, IContextId ctx) {
        if (roleId == null) {
            throw new IllegalArgumentException("RoleID can't be null");
        }
        if (ctx == null) {
            throw new IllegalArgumentException("ctx can't be null");
        }
        return authSource.getUsersForContextRole(roleId, ctx);
    }

    /**
     * {@inheritDoc}
     */
    public Collection getUsersWithContextRole(IContextId ctx) {
        Set users = new HashSet();
        Iterator it = authSource.getContextRoles(ctx).iterator();
        while (it.hasNext()) {
            String roleId = (String) it.next();
            users.addAll(getUsersForContextRole(roleId, ctx));
        }
        return users;
    }

    public Collection getUsersForGlobalRole(String roleId) {
        if (roleId == null) {
            throw new IllegalArgumentException("RoleID can't be null");
        }
        Set users = authSource.getUsersForGlobalRole(roleId);
        // The admin user is always reported as holding the three built-in roles, in addition to
        // the assignments stored in the source.
        if ((ROLE_ADMIN.equals(roleId) || ROLE_USER.equals(roleId) || ROLE_EVERYONE.equals(roleId)) && adminUserName != null) {
            users.add(adminUserName);
        }
        return users;
    }

    public void removeContextRoleFromUser(String userName, String roleId, IContextId ctx) {
        if (userName == null) {
            throw new IllegalArgumentException("UserName can't be null");
        }
        if (roleId == null) {
            throw new IllegalArgumentException("RoleID can't be null");
        }
        if (ctx == null) {
            throw new IllegalArgumentException("ctx can't be null");
        }
        userManagementPolicy.checkCanRemoveContextRoleFromUser(userName, roleId, ctx);
        authSource.removeContextRoleFromUser(userName, roleId, ctx);
        invalidateRolesCacheEntry(userName, ctx);
    }

    public void removeGlobalRoleFromUser(String userName, String roleId) {
        if (userName == null) {
            throw new IllegalArgumentException("UserName can't be null");
        }
        if (roleId == null) {
            throw new IllegalArgumentException("RoleID can't be null");
        }
        // Removing everyone from anyone, or user or admin from the admin user, returns silently
        // before the policy check.
        if (ROLE_EVERYONE.equals(roleId)) {
            return;
        }
        if (userName.equals(adminUserName) && (ROLE_USER.equals(roleId) || ROLE_ADMIN.equals(roleId))) {
            return;
        }
        userManagementPolicy.checkCanRemoveGlobalRoleFromUser(userName, roleId);
        authSource.removeGlobalRoleFromUser(userName, roleId);
        invalidateRolesCacheEntry(userName, ContextId.getGlobalContextId("default"));
    }

    /**
     * A null context selects global roles; any other id selects that context's roles.
     */
    private IAuthenticationSource.IVersionedCollection getSourceRolesForUser(String userName, IContextId contextId) {
        IAuthenticationSource.IVersionedCollection col;

        if (contextId == null) {
            col = authSource.getGlobalRolesForUser(userName);
        } else {
            col = authSource.getContextRolesForUser(userName, contextId);
        }

        return col;
    }

    /**
     * Returns the versioned cache entry while its version equals the source's, and otherwise
     * rebuilds it. Global lists gain everyone, plus admin and user for the admin user. Context
     * lists have the user's global roles removed, so they hold only context-specific roles; this
     * step recursively fetches the global entry.
     */
    private IAuthenticationSource.IVersionedCollection getNonCombinedRolesForUser(String userName, IContextId contextId) {
        if (userName == null) {
            throw new IllegalArgumentException("userName is null");
        }

        IAuthenticationSource.IVersionedCollection sourceCol = getSourceRolesForUser(userName, contextId);
        IAuthenticationSource.IVersionedCollection cachedCol = sscache.getCachedNonCombinedRolesForUser(userName, contextId);


        if (cachedCol == null || cachedCol.getVersion() != sourceCol.getVersion()) {
            Collection roles = sourceCol.getCollection();
            if (contextId == null) {
                roles.add(ROLE_EVERYONE);
                if (userName.equals(adminUserName)) {
                    roles.add(ROLE_ADMIN);
                    roles.add(ROLE_USER);
                }
            } else {
                IAuthenticationSource.IVersionedCollection globalCol = this.getNonCombinedRolesForUser(userName, null);
                roles.removeAll(globalCol.getCollection());
            }

            cachedCol = sscache.putCachedNonCombinedRolesForUser(userName, contextId, sourceCol.getVersion(), roles);
        }

        return cachedCol;
    }

    /**
     * Combined list: global roles first, then context roles, in a LinkedHashSet. The cache version
     * is the sum of both versions; for example, global 3 and context 5 are stored as 8. The entry
     * is reused only while the current sum equals the stored one.
     */
    private IAuthenticationSource.IVersionedCollection getCombinedRolesForUser(String userName, IContextId contextId) {
        if (contextId == null) {
            return this.getNonCombinedRolesForUser(userName, null);
        }

        IAuthenticationSource.IVersionedCollection globalRoles = this.getNonCombinedRolesForUser(userName, null);
        IAuthenticationSource.IVersionedCollection contextRoles = this.getNonCombinedRolesForUser(userName, contextId);
        IAuthenticationSource.IVersionedCollection cachedCol = sscache.getCachedCombinedRolesForUser(userName, contextId);

        long version = globalRoles.getVersion() + contextRoles.getVersion();

        if (cachedCol == null || cachedCol.getVersion() != version) {
            Collection roles = new LinkedHashSet(globalRoles.getCollection());
            roles.addAll(contextRoles.getCollection());

            // put into the cache
            cachedCol = sscache.putCachedCombinedRolesForUser(userName, contextId, version, roles);
        }

        return cachedCol;
    }

    /**
     * Global roles only, with the built-in additions.
     */
    public Collection getRolesForUser(String userName) {
        return getNonCombinedRolesForUser(userName, null).getCollection();
    }

    /**
     * Global roles merged with the roles of the given context.
     */
    public Collection getRolesForUser(String userName, IContextId context) {
        return getCombinedRolesForUser(userName, context).getCollection();
    }

    private void invalidateRolesCacheEntry(@NotNull String userName, @NotNull IContextId context) {
        final Object key = Arrays.asList(userName, context);
        final Map<Object, SetOfRoles> rolesCache = rolesTxCache.get();
        rolesCache.remove(key);
    }

    /**
     * Arrays.asList pairs compare by their elements, so a freshly built key finds an entry made
     * earlier in the same transaction. The roles stay cached until a role change in this
     * transaction invalidates them.
     */
    @NotNull
    private SetOfRoles getRolesForUserInternal(@NotNull String userName, @NotNull IContextId context) {
        final Object key = Arrays.asList(userName, context);
        final Map<Object, SetOfRoles> rolesCache = rolesTxCache.get();
        SetOfRoles roles = rolesCache.get(key);
        if (roles == null) {
            rolesCache.put(key, roles = new SetOfRoles(getRolesForUser(userName, context)));
        }
        return roles;
    }

    public Collection getContextRolesForUser(String userName, IContextId context) {
        return getNonCombinedRolesForUser(userName, context).getCollection();
    }

    /**
     * Each context's roles are copied into a new LinkedHashSet, so callers can modify the result
     * without touching cached data.
     */
    public Map<IContextId, Collection<String>> getRolesForUser(String userName, IContextId ... contextIds) {
        Map<IContextId, IAuthenticationSource.IVersionedCollection> combinedRoles = getRolesForUserVersioned(userName, contextIds);
        Map<IContextId, Collection<String>> result = new HashMap<IContextId, Collection<String>>();
        for (Map.Entry<IContextId, IAuthenticationSource.IVersionedCollection> entry : combinedRoles.entrySet()) {
            result.put(entry.getKey(), new LinkedHashSet<String>(entry.getValue().getCollection()));
        }
        return result;
    }

    /**
     * The cache is reused when its summed version equals the context versions plus one global
     * version per context. For example, contexts at versions 2 and 3 with global version 4 require
     * a cached total of 5 + 2 × 4 = 13.
     */
    private Map<IContextId, IAuthenticationSource.IVersionedCollection> getRolesForUserVersioned(String userName, IContextId ... contextIds) {
        if (userName == null) {
            throw new IllegalArgumentException("userName is null");
        }

        if (contextIds == null) {
            throw new IllegalArgumentException("contextIds are null");
        }

        final IAuthenticationSource.IVersionedCollection globalRoles = this.getGlobalRolesForUserVersioned(userName);
        final Map<IContextId, IAuthenticationSource.IVersionedCollection> contextRoles = this.getContextRolesForUserVersioned(userName, contextIds);
        final Map<IContextId, IAuthenticationSource.IVersionedCollection> cachedRoles = sscache.getCachedCombinedRolesForUser(userName, contextIds);

        return isSameVersion(contextRoles, cachedRoles, globalRoles) ? cachedRoles
                : sscache.putCachedCombinedRolesForUser(userName, contextRoles, globalRoles);
    }

    public Map<IContextId, Collection<String>> getContextRolesForUser(String userName, IContextId ... contextIds) {
        Map<IContextId, IAuthenticationSource.IVersionedCollection> contextRoles = getContextRolesForUserVersioned(userName, contextIds);
        Map<IContextId, Collection<String>> result = new HashMap<IContextId, Collection<String>>();
        for (Map.Entry<IContextId, IAuthenticationSource.IVersionedCollection> entry : contextRoles.entrySet()) {
            result.put(entry.getKey(), new LinkedHashSet<String>(entry.getValue().getCollection()));
        }
        return result;
    }

    /**
     * The source is read on every call. The cached map is returned only if its summed version
     * matches that fresh read.
     */
    private Map<IContextId, IAuthenticationSource.IVersionedCollection> getContextRolesForUserVersioned(String userName, IContextId ... contextIds) {
        if (userName == null) {
            throw new IllegalArgumentException("userName is null");
        }

        if (contextIds == null) {
            throw new IllegalArgumentException("contextIds are null");
        }

        final Map<IContextId, IAuthenticationSource.IVersionedCollection> cachedContextRoles =
                sscache.getCachedNonCombinedRolesForUser(userName, contextIds);

        final Map<IContextId, IAuthenticationSource.IVersionedCollection> contextRoles =
                getContextRolesForUserInternal(userName, contextIds);

        return isSameVersion(cachedContextRoles, contextRoles, null) ? cachedContextRoles
                : sscache.putCachedNonCombinedRolesForUser(userName, contextRoles);
    }

    /**
     * wrap copies the source collection, so adding the built-in roles changes only this copy.
     */
    private IAuthenticationSource.IVersionedCollection getGlobalRolesForUserVersioned(String userName) {
        IAuthenticationSource.IVersionedCollection globalRoles = wrap(getSourceRolesForUser(userName, null));
        Collection<String> collection = globalRoles.getCollection();
        collection.add(ROLE_EVERYONE);
        if (userName.equals(adminUserName)) {
            collection.add(ROLE_ADMIN);
            collection.add(ROLE_USER);
        }
        return globalRoles;
    }

    /**
     * Context roles minus global roles, except when the context id or its name is null; such
     * entries keep all their roles. A null id is stored as a null key.
     */
    private Map<IContextId, IAuthenticationSource.IVersionedCollection> getContextRolesForUserInternal(String userName, IContextId ... contextIds) {
        final Map<IContextId, IAuthenticationSource.IVersionedCollection> contextRoles = new HashMap<IContextId, IAuthenticationSource.IVersionedCollection>();
        final Collection<String> globalRoles = getGlobalRolesForUserVersioned(userName).getCollection();
        for (final IContextId contextId : contextIds) {
            final IAuthenticationSource.IVersionedCollection roles = wrap(getSourceRolesForUser(userName, contextId));
            if (contextId != null && contextId.getContextName() != null) {
                roles.getCollection().removeAll(globalRoles);
            }
            contextRoles.put(contextId, roles);
        }
        return contextRoles;
    }

    /**
     * Maps that are null or have different sizes never match. The global version is multiplied by
     * the first map's size because each combined entry adds the global version once.
     */
    private static boolean isSameVersion(Map<IContextId, IAuthenticationSource.IVersionedCollection> first,
                                         Map<IContextId, IAuthenticationSource.IVersionedCollection> second,
                                         IAuthenticationSource.IVersionedCollection globalRoles) {
        if (first == null || second == null || first.size() != second.size()) {
            return false;
        }
        if (globalRoles == null) {
            return getVersion(first) == getVersion(second);
        }
        return getVersion(first) + first.size() * globalRoles.getVersion() == getVersion(second);
    }

    private static long getVersion(Map<IContextId, IAuthenticationSource.IVersionedCollection> roles) {
        long version = 0;
        for (IAuthenticationSource.IVersionedCollection collection : roles.values()) {
            version += collection.getVersion();
        }
        return version;
    }

    /**
     * Snapshot of a versioned collection: its roles are copied into a new LinkedHashSet and its
     * version is captured. Later changes to the snapshot do not reach the source.
     */
    static IAuthenticationSource.IVersionedCollection wrap(final IAuthenticationSource.IVersionedCollection col) {
        return new IAuthenticationSource.IVersionedCollection() {
            private Collection<String> data = new LinkedHashSet<String>(col.getCollection());
            private long version = col.getVersion();

            public long getVersion() {
                return version;
            }

            public Collection getCollection() {
                return data;
            }
        };
    }

    public void createContextRole(String roleId, IContextId ctx) {
        if (roleId == null) {
            throw new IllegalArgumentException("RoleId can't be null");
        }
        if (ctx == null) {
            throw new IllegalArgumentException("ctx can't be null");
        }
        userManagementPolicy.checkCanCreateContextRole(roleId, ctx);
        // The authentication source takes the context first and the role second, the reverse of
        // this method's parameter order.
        authSource.createContextRole(ctx, roleId);
    }

    public void removeContextRole(String roleId, IContextId ctx) {
        if (roleId == null) {
            throw new IllegalArgumentException("RoleID can't be null");
        }
        if (ctx == null) {
            throw new IllegalArgumentException("ctx can't be null");
        }
        userManagementPolicy.checkCanRemoveContextRole(roleId, ctx);
        authSource.removeContextRole(ctx, roleId);
    }

    /**
     * Merges into the existing factories; a prefix given again replaces the earlier factory.
     */
    public void setPermissionFactories(Map factories) {
        permissionFactories.putAll(factories);
    }

    /**
     * Throws IllegalArgumentException when no registered prefix matches the name.
     */
    public IPermission constructPermission(String permissionName) {
        IPermissionFactory factory = findPermissionFactory(permissionName);
        if (factory != null) {
            return factory.constructPermission(permissionName);
        }
        throw new IllegalArgumentException("Unknown permission " + permissionName);
    }

    /**
     * The prefix must be followed by the end of the name or a dot. For example, "com.a" matches
     * "com.a" and "com.a.read" but not "com.ab". Keys are tried in descending order, and the first
     * match wins.
     */
    public IPermissionFactory findPermissionFactory(String permissionName) {
        Iterator iter = permissionFactories.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String prefix = (String) entry.getKey();
            IPermissionFactory factory = (IPermissionFactory) entry.getValue();
            if (permissionName.startsWith(prefix) &&
                    (permissionName.length() == prefix.length() || permissionName.charAt(prefix.length()) == (".").charAt(0))) {
                return factory;
            }
        }
        return null;
    }

    /**
     * A wildcard that matches any permission that has dependencies is marked invalid. Permissions
     * with dependencies get a new list of their parents followed by permissions constructed from
     * the dependency names; an unknown name makes constructPermission throw. Otherwise the parents
     * come back as a fixed-size list or the immutable empty list.
     */
    public List<IPermission> getParentPermissions(IPermission permission) {
        IPermission[] parents = permission.getParentPermissions();
        // A wildcard permission matching any permission with dependencies is marked invalid.
        if (permission instanceof WildcardPermission) {
            WildcardPermission wp = (WildcardPermission) permission;
            for (Object aPermissionDependencies : this.permissionDependencies.keySet()) {
                String name = (String) aPermissionDependencies;
                if (wp.matches(name)) {
                    wp.markInvalid();
                    break;
                }
            }
        }
        List deps = (List) permissionDependencies.get(permission.getName());
        if (deps != null) {
            List ret = new ArrayList();
            for (IPermission parent : parents) {
                ret.add(parent); // add the parents
            }
            Iterator iter = deps.iterator();
            while (iter.hasNext()) {
                String depName = (String) iter.next();
                IPermission depPerm = constructPermission(depName);
                ret.add(depPerm);
            }
            return ret;
        }
        if (parents.length > 0) {
            return Arrays.asList(parents);
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Groups dependency names by permission name. Duplicates are kept, so the same dependency can
     * appear twice.
     */
    private void addPermissionDependency(PermissionDependency dep) {
        List deps = (List) permissionDependencies.get(dep.getPermission());
        if (deps == null) {
            deps = new ArrayList();
            permissionDependencies.put(dep.getPermission(), deps);
        }
        deps.add(dep.getDependsOn());
    }

    public void setPermissionDependencies(List deps) {
        Iterator iter = deps.iterator();
        while (iter.hasNext()) {
            PermissionDependency dep = (PermissionDependency) iter.next();
            addPermissionDependency(dep);
        }
    }

    /**
     * Pairs a permission name with the name of a permission it depends on. addPermissionDependency
     * reads both values.
     */
    public static final class PermissionDependency {
        private String permission;
        private String dependsOn;

        public String getDependsOn() {
            return dependsOn;
        }

        public void setDependsOn(String dependsOn) {
            this.dependsOn = dependsOn;
        }

        public String getPermission() {
            return permission;
        }

        public void setPermission(String permission) {
            this.permission = permission;
        }
    }

    /**
     * Returns the live map, so changes made through it affect findPermissionFactory.
     */
    public Map getPermissionFactories() {
        return this.permissionFactories;
    }

    /**
     * The default-hat getters and setters pass straight through to the authentication source.
     */
    public void setDefaultHatForGlobalRole(String role, String hatId) {
        authSource.setDefaultHatForGlobalRole(role, hatId);
    }

    public String getDefaultHatForGlobalRole(String role) {
        return authSource.getDefaultHatForGlobalRole(role);
    }

    public void setDefaultHatForContextRole(IContextId ctx, String role, String hatId) {
        authSource.setDefaultHatForContextRole(ctx, role, hatId);
    }

    public String getDefaultHatForContextRole(IContextId ctx, String role) {
        return authSource.getDefaultHatForContextRole(ctx, role);
    }

    @Override
    public IBackendSecuritySynchronizationResult synchronizeBackendSecurity(Collection<String> users, Collection<IContextId> contexts) {
        // Passes this service along so the source can use its role and user operations during
        // synchronization.
        return authSource.synchronizeBackendSecurity(this, users, contexts);
    }

    @Override
    public boolean hasAddonLicense(@NotNull String addonId) {
        // Checks the add-on license for the current thread's user, which can be null when no
        // Subject is bound.
        return LicenseSecurityManager.getLicenseManager().hasAddonLicense(getCurrentUser(), addonId);
    }
}
