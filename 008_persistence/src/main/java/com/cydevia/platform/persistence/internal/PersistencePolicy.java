/*
 * Decides whether a user may read, modify, create or delete persisted objects, whole prototypes
 * within a context, or single fields. It does so by combining a security-service permission check,
 * a per-object repository (authentication source) check and a license feature check. The can*
 * methods return a boolean, while the checkCan* methods run the same private checks with
 * throwDenied set, so a denial surfaces as a PermissionDeniedException. Both kinds are bracketed
 * by TxLogger began/ended calls, which the field-level methods skip when field-permission
 * transaction logging is off. Private checks chain with &&, so the first failure stops the later
 * ones, and the order of checks differs per operation. InternalROTxContext caches the current
 * user's UserInfo and the granted reads of persisted objects.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.core.config.Configuration;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.FeatureEnum;
import com.cydevia.platform.internal.ILicenseSecurityManager;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.persistence.IAuthSrcPermissionService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.security.AdministrationPermission;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.platform.spi.cache.InternalROTxContext;
import com.cydevia.platform.spi.security.AuthenticationSourcePermission;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no per-user state of its own. The security service is fetched lazily from the DataService,
 * and the authentication-source service is looked up once at construction.
 */
public class PersistencePolicy implements IPersistencePolicy {
    private static final boolean txLoggingOfFieldPermissionsDisabled = !(Configuration.getInstance().platform().txLoggingOfFieldPermissionsEnabled());
    private static final String BASELINE_PROTO = "Baseline";
    private static final String COMMENT_PROTO = "Comment";
    private static final String USER_PROTO = "User";
    static final String WORKITEM_PROTO = "WorkItem";
    /**
     * Package-visible, unlike most of these constants. It names the work item field holding the
     * document (Module) that checkCanReadInstance also requires to be readable.
     */
    static final String WORKITEM_KEY_MODULE = "module";
    /**
     * These three work item keys, and writes made inside WereOnlyCommentsChangedContext, skip the
     * WriteAccess license check in checkLicenseAllowsWriteAccess.
     */
    private static final String WORKITEM_KEY_APPROVALS = "approvals";
    private static final String WORKITEM_KEY_COMMENTS = "comments";
    private static final String WORKITEM_KEY_WATCHES = "watches";
    private static final String TESTRUN_PROTO = "TestRun";
    private static final String PLAN_PROTO = "Plan";
    private static final String RICHPAGE_PROTO = "RichPage";
    /**
     * These TestRun keys map to their own license features (TestRunsExecution,
     * TestParametersInTestRuns) instead of TestRunsWriteAccess.
     */
    private static final String TESTRUN_KEY_RECORDS = "records";
    private static final String TESTRUN_KEY_TEST_PARAMETERS = "testParameters";
    static final String MODULE_PROTO = "Module";
    static final String MODULE_COMMENT_PROTO = "ModuleComment";
    private static final String TESTRUN_COMMENT_PROTO = "TestRunComment";
    private static final String WIKIPAGE_PROTO = "WikiPage";
    /**
     * For the two signature prototypes, checkCanModifyInstance grants access after only the
     * repository write check, and the write license check treats them as free.
     */
    private static final String DOCUMENT_SIGNATURE_PROTO = "DocumentWorkflowSignature";
    private static final String TEST_RUN_SIGNATURE_PROTO = "TestRunWorkflowSignature";
    /**
     * Splits a revision's cluster name into a context part and a repository part at the last
     * occurrence; see getConfiguredRepositoryContextId.
     */
    private static final char REPO_NAME_DELIM = ':';
    /**
     * Boolean.getBoolean is true only when the JVM system property equals "true", ignoring case.
     * While it is false, heading work items can be deleted with only a write license.
     */
    private static final boolean headingsObeyDeletePermission = Boolean.getBoolean("headingsObeyDeletePermission");
    /**
     * The global context of the "default" cluster. Revisions from any repository are checked
     * against this single context for modify and delete.
     */
    private static final IContextId defaultRepoRootContextId = ContextId.getGlobalContextId("default");

    @NotNull private final DataService ds;
    /**
     * Filled on first use by getSecurityService, which is why it is not final.
     */
    private ISecurityService securityService;
    /**
     * Null when the platform was not initialized at construction; getAuthSrcPermission then grants
     * READ_WRITE to every user.
     */
    private final IAuthSrcPermissionService authSrcPermissionService;
    @NotNull private final ILicenseSecurityManager licenseSecurityManager;

    public PersistencePolicy(
            @NotNull DataService ds,
            @NotNull ILicenseSecurityManager licenseSecurityManager) {
        this.ds = ds;
        // The service is looked up only when PlatformContext is initialized, so a policy can be
        // built before or without a running platform.
        this.authSrcPermissionService = PlatformContext.isInitialized() ? lookupAuthSrcPermissionService() : null;
        this.licenseSecurityManager = licenseSecurityManager;
    }

    /**
     * Protected, so a subclass can supply the service another way. Called only from the
     * constructor, and only when the platform is initialized.
     */
    @NotNull
    protected IAuthSrcPermissionService lookupAuthSrcPermissionService() {
        return PlatformContext.getPlatform().lookupService(IAuthSrcPermissionService.class);
    }

    /**
     * Lazily caches the DataService's security service. Every permission check, denial message and
     * current-user lookup goes through this getter rather than through the field.
     */
    @Override
    @NotNull
    public ISecurityService getSecurityService() {
        if (this.securityService == null) {
            this.securityService = this.ds.getSecurityService();
        }
        return this.securityService;
    }


    //
    // Methods for batch permission checking based on prototype and context
    //

    @Override
    public boolean canReadInstances(@Nullable String prototypeName, @Nullable IContextId contextId) {
        // Each public entry point wraps its private check in TxLogger began/ended inside
        // try/finally, so the end event is logged even when the check throws. Variants returning
        // boolean pass throwDenied=false.
        try {
            TxLogger.began("permissions", "readInstances");
            return checkCanReadInstances(createCurrentUserInfo(), prototypeName, contextId, false);
        } finally {
            TxLogger.ended("permissions", "readInstances");
        }
    }

    /**
     * Same check as canReadInstances, but with throwDenied=true: a denial propagates as
     * PermissionDeniedException from the security service or from the license check.
     */
    @Override
    public void checkCanReadInstances(@Nullable String prototypeName, @Nullable IContextId contextId) {
        try {
            TxLogger.began("permissions", "readInstances");
            checkCanReadInstances(createCurrentUserInfo(), prototypeName, contextId, true);
        } finally {
            TxLogger.ended("permissions", "readInstances");
        }
    }

    /**
     * Checks another user by id. createUserInfo bypasses the per-context UserInfo cache, and
     * whether that id is the current user is computed only if needed.
     */
    @Override
    public boolean canReadInstances(@Nullable final String userId, @Nullable String prototypeName, @Nullable IContextId contextId) {
        try {
            TxLogger.began("permissions", "readInstances");
            return checkCanReadInstances(createUserInfo(userId), prototypeName, contextId, false);
        } finally {
            TxLogger.ended("permissions", "readInstances");
        }
    }


    /**
     * The prototype-level read checks the security permission (no key) first and the read license
     * second. Only TestRun, Plan and RichPage are license-gated for reading, so a null
     * prototypeName passes the license step.
     */
    private boolean checkCanReadInstances(@NotNull UserInfo userInfo, @Nullable String prototypeName, @Nullable IContextId contextId, boolean throwDenied) {
        boolean permitted = true;
        permitted = permitted && checkPermission(userInfo, new PersistencePermission(prototypeName, null, "read", contextId), contextId, throwDenied);
        permitted = permitted && checkLicenseAllowsReadAccess(userInfo.getUserId(), prototypeName, throwDenied);
        return permitted;
    }

    @Override
    public boolean canModifyInstances(@Nullable String prototypeName, @Nullable IContextId contextId) {
        try {
            TxLogger.began("permissions", "modifyInstances");
            return checkCanModifyInstances(createCurrentUserInfo(), prototypeName, contextId, false);
        } finally {
            TxLogger.ended("permissions", "modifyInstances");
        }
    }

    @Override
    public void checkCanModifyInstances(@Nullable String prototypeName, @Nullable IContextId contextId) {
        try {
            TxLogger.began("permissions", "modifyInstances");
            checkCanModifyInstances(createCurrentUserInfo(), prototypeName, contextId, true);
        } finally {
            TxLogger.ended("permissions", "modifyInstances");
        }
    }

    /**
     * License comes first here, unlike read. For the Module prototype, a missing generic modify
     * permission can still be made up by document permissions in checkForNewDocumentModify. Since
     * no instance is passed, that path needs content, manage and field permissions together.
     */
    private boolean checkCanModifyInstances(@NotNull UserInfo userInfo, @Nullable String prototypeName, @Nullable IContextId contextId, boolean throwDenied) {
        boolean permitted = true;
        permitted = checkLicenseAllowsWriteAccess(userInfo.getUserId(), prototypeName, throwDenied);
        IPermission perm = new PersistencePermission(prototypeName, null, "modify", contextId);
        if (prototypeName != null && prototypeName.equals(MODULE_PROTO)) {
            permitted = permitted && checkForNewDocumentModify(userInfo, null, throwDenied, perm, contextId);
        } else {
            permitted = permitted && checkPermission(userInfo, perm, contextId, throwDenied);
        }
        return permitted;
    }

    @Override
    public boolean canCreateInstances(@Nullable String prototypeName, @Nullable IContextId contextId) {
        try {
            TxLogger.began("permissions", "createInstances");
            return checkCanCreateInstances(createCurrentUserInfo(), prototypeName, contextId, false);
        } finally {
            TxLogger.ended("permissions", "createInstances");
        }
    }

    @Override
    public void checkCanCreateInstances(@Nullable String prototypeName, @Nullable IContextId contextId) {
        try {
            TxLogger.began("permissions", "createInstances");
            checkCanCreateInstances(createCurrentUserInfo(), prototypeName, contextId, true);
        } finally {
            TxLogger.ended("permissions", "createInstances");
        }
    }

    /**
     * Instance create checks the write license, then create permission on the object, then the
     * full instance modify check. Creating an object therefore also requires being allowed to
     * modify it, and the write license is evaluated a second time inside checkCanModifyInstance.
     */
    private boolean checkCanCreateInstance(@NotNull UserInfo userInfo, @NotNull IPObject pobject, boolean throwDenied) {
        final String prototypeName = pobject.getPrototype().getName();
        final IContextId contextId = pobject.getContextId();
        boolean permitted = checkLicenseAllowsWriteAccess(userInfo.getUserId(), prototypeName, throwDenied);
        permitted = permitted && checkPermission(userInfo, new PersistencePermission(pobject, null, "create"), contextId, throwDenied);
        if (!MODULE_COMMENT_PROTO.equals(prototypeName)) {
            // ModuleComments skip the additional modify check
            permitted = permitted && checkCanModifyInstance(userInfo, pobject, throwDenied);
        }
        return permitted;
    }

    /**
     * Prototype-level counterpart of checkCanCreateInstance. Example: creating a WorkItem needs
     * the WriteAccess feature, create permission in the context, and then modify permission
     * through checkCanModifyInstances.
     */
    private boolean checkCanCreateInstances(@NotNull UserInfo userInfo, @Nullable String prototypeName, @Nullable IContextId contextId, boolean throwDenied) {
        boolean permitted = checkLicenseAllowsWriteAccess(userInfo.getUserId(), prototypeName, throwDenied);
        permitted = permitted && checkPermission(userInfo, new PersistencePermission(prototypeName, null, "create", contextId), contextId, throwDenied);
        if (!MODULE_COMMENT_PROTO.equals(prototypeName)) {
            // ModuleComments skip the additional modify check, see checkCanCreateInstance
            permitted = permitted && checkCanModifyInstances(userInfo, prototypeName, contextId, throwDenied);
        }
        return permitted;
    }

    @Override
    public boolean canDeleteInstances(@Nullable String prototypeName, @Nullable IContextId contextId) {
        try {
            TxLogger.began("permissions", "deleteInstances");
            return checkCanDeleteInstances(createCurrentUserInfo(), prototypeName, contextId, false);
        } finally {
            TxLogger.ended("permissions", "deleteInstances");
        }
    }

    @Override
    public void checkCanDeleteInstances(@Nullable String prototypeName, @Nullable IContextId contextId) {
        try {
            TxLogger.began("permissions", "deleteInstances");
            checkCanDeleteInstances(createCurrentUserInfo(), prototypeName, contextId, true);
        } finally {
            TxLogger.ended("permissions", "deleteInstances");
        }
    }

    /**
     * Prototype-level delete is only the write license followed by the delete permission; no
     * modify check is added, unlike create.
     */
    private boolean checkCanDeleteInstances(@NotNull UserInfo userInfo, @Nullable String prototypeName, @Nullable IContextId contextId, boolean throwDenied) {
        boolean permitted = checkLicenseAllowsWriteAccess(userInfo.getUserId(), prototypeName, throwDenied);
        permitted = permitted && checkPermission(userInfo, new PersistencePermission(prototypeName, null, "delete", contextId), contextId, throwDenied);
        return permitted;
    }

    //
    // Methods for instance-based permission checking
    //

    @Override
    public boolean canReadInstance(@NotNull IPObject instance) {
        try {
            TxLogger.began("permissions", "readInstance");
            return checkCanReadInstance(createCurrentUserInfo(), instance, false);
        } finally {
            TxLogger.ended("permissions", "readInstance");
        }
    }

    /**
     * The UserInfo here starts without a known current flag. The read cache in
     * checkCanReadInstance applies only if isCurrent later finds this id equal to the security
     * service's current user.
     */
    @Override
    public boolean canReadInstance(@Nullable final String userId, @NotNull IPObject instance) {
        try {
            TxLogger.began("permissions", "readInstance");
            return checkCanReadInstance(createUserInfo(userId), instance, false);
        } finally {
            TxLogger.ended("permissions", "readInstance");
        }
    }

    @Override
    public void checkCanReadInstance(@NotNull IPObject instance) {
        try {
            TxLogger.began("permissions", "readInstance");
            checkCanReadInstance(createCurrentUserInfo(), instance, true);
        } finally {
            TxLogger.ended("permissions", "readInstance");
        }
    }

    /**
     * Order of checks: cache shortcut, then special handling for revisions outside the default
     * cluster and for the default wiki home page, then read permission, repository read,
     * containing-document read for work items, and finally the read license.
     */
    private boolean checkCanReadInstance(@NotNull final UserInfo userInfo, @NotNull final IPObject instance, boolean throwDenied) {
        // Only persisted objects are looked up, since the cache is keyed by URI, and only the
        // current user's results are stored. Checks for other users therefore never hit this
        // cache.
        if (instance.isPersisted() && userInfo.isCurrent() && InternalROTxContext.canReadInstance(instance.getUri())) {
            // Only do this ReadOnly transaction local cache lookup for real IPObject instances and the current user
            return true;
        }

        boolean permitted = true;
        // Revisions in a cluster other than "default" come from a configured repository. Reading
        // them depends on prototype-level rights in the context derived from the cluster name, not
        // on the revision object itself, and the result is not cached.
        if (isRevision(instance) && !"default".equals(instance.getContextId().getClusterName())) {
            IContextId configuredRepositoryContextId = getConfiguredRepositoryContextId(instance.getContextId());
            // A cluster name without a context prefix (e.g. "svn") maps to the global context and
            // needs Revision read there. A prefixed one (e.g. "alpha:svn" gives context "alpha")
            // needs WorkItem read in that context.
            if (configuredRepositoryContextId.getContextName() == null) {
                permitted = permitted && checkCanReadInstances(userInfo, "Revision", configuredRepositoryContextId, throwDenied);
                permitted = permitted && checkLicenseAllowsReadAccess(userInfo, instance, throwDenied);
                return permitted;
            } else {
                permitted = permitted && checkCanReadInstances(userInfo, "WorkItem", configuredRepositoryContextId, throwDenied);
                permitted = permitted && checkLicenseAllowsReadAccess(userInfo, instance, throwDenied);
                return permitted;
            }
        }

        // The default space's Home page is checked against one fixed permission instead of a
        // PersistencePermission built from the object. It skips the repository and document checks
        // below, and its result is not cached.
        if (isDefaultHomePage(instance)) {
            IPermission permission = getSecurityService().constructPermission("com.cydevia.persistence.object.WikiPage.space._default.page.Home.read");
            permitted = permitted && checkPermission(userInfo, permission, instance.getContextId(), throwDenied);
            permitted = permitted && checkLicenseAllowsReadAccess(userInfo, instance, throwDenied);
            return permitted;
        }

        permitted = permitted && checkPermission(userInfo, new PersistencePermission(instance, null, "read"), instance.getContextId(), throwDenied);
        // Repository read check through the authentication-source service. The system user, or any
        // user when the service is absent, passes.
        permitted = permitted && checkAuthSrcPermission(userInfo, instance, false, throwDenied);
        // Unresolvable work items skip the document check. The recursive call reuses the same
        // UserInfo and throwDenied, so a denied document denies, or throws for, the work item.
        if (permitted && isWorkItem(instance) && !instance.isUnresolvable()) {
            // A work item in a document is only readable if the document is
            IPObject module = (IPObject) instance.getValue(WORKITEM_KEY_MODULE);
            if (module != null) {
                permitted = permitted && checkCanReadInstance(userInfo, module, throwDenied);
            }
        }
        permitted = permitted && checkLicenseAllowsReadAccess(userInfo, instance, throwDenied);
        // Only positive results are stored. A denied object is re-evaluated on every call, while a
        // granted one is answered from the cache for as long as the entry lasts.
        if (instance.isPersisted() && userInfo.isCurrent() && permitted) {
            // Only do this ReadOnly transaction local caching for real IPObject instances and the current user
            // Only caching accepted permissions
            InternalROTxContext.setCanReadInstance(instance.getUri());
        }
        return permitted;
    }


    @Override
    public boolean canModifyInstance(@NotNull IPObject instance) {
        try {
            TxLogger.began("permissions", "modifyInstance");
            return checkCanModifyInstance(createCurrentUserInfo(), instance, false);
        } finally {
            TxLogger.ended("permissions", "modifyInstance");
        }
    }

    @Override
    public void checkCanModifyInstance(@NotNull IPObject instance) {
        try {
            TxLogger.began("permissions", "modifyInstance");
            checkCanModifyInstance(createCurrentUserInfo(), instance, true);
        } finally {
            TxLogger.ended("permissions", "modifyInstance");
        }
    }

    /**
     * Instance modify: revisions are redirected to a prototype check; every other object needs
     * repository write first.
     */
    private boolean checkCanModifyInstance(@NotNull UserInfo userInfo, @NotNull IPObject instance, boolean throwDenied) {
        final String prototypeName = instance.getPrototype().getName();
        // prototypeName is "Revision" here, so this asks for modify on the Revision prototype in
        // the global default context, whatever repository the revision belongs to.
        if (isRevision(instance)) {
            // Revisions are checked against the global repository context
            return checkCanModifyInstances(userInfo, prototypeName, defaultRepoRootContextId, throwDenied);
        }

        boolean permitted = true;
        permitted = permitted && checkAuthSrcPermission(userInfo, instance, true, throwDenied);
        // The two signature prototypes stop after the repository write check: no modify
        // permission, license or plan-template check applies to them.
        if (!prototypeName.equals(DOCUMENT_SIGNATURE_PROTO) && !prototypeName.equals(TEST_RUN_SIGNATURE_PROTO)) {
            IPermission perm = new PersistencePermission(instance, null, "modify");
            // Documents may be modified either with the generic modify permission or with
            // document-content rights for this instance; see checkForNewDocumentModify.
            if (instance.getPrototype().getName().equals(MODULE_PROTO)) {
                permitted = permitted && checkForNewDocumentModify(userInfo, instance, throwDenied, perm, instance.getContextId());
            } else {
                permitted = permitted && checkPermission(userInfo, perm, instance.getContextId(), throwDenied);
            }
            // The instance form of the license check lets a user edit their own persisted User
            // object without any write license feature.
            permitted = permitted && checkLicenseAllowsWriteAccess(userInfo.getUserId(), instance, null, throwDenied);
            // Plans flagged isTemplate also need the administration modify permission in the
            // plan's context. Boolean.TRUE.equals treats a null or non-Boolean value as not a
            // template.
            if (permitted && instance.getPrototype().getName().equals(PLAN_PROTO) && Boolean.TRUE.equals(instance.getValue("isTemplate"))) {
                AdministrationPermission administrationPermission = AdministrationPermission.forAction("modify");
                permitted = permitted && checkPermission(userInfo, administrationPermission, instance.getContextId(), throwDenied);
            }
        }
        return permitted;
    }

    /**
     * Grants document modify if perm is held. Otherwise it falls back to document permissions:
     * ModifyDocumentContentPermission alone for an existing document, or content, manage and
     * fields all together for a context without an instance. Example without an instance: a user
     * lacking perm who holds content and manage but not fields is denied.
     */
    private boolean checkForNewDocumentModify(@NotNull UserInfo userInfo, @Nullable IPObject instance, boolean throwDenied, @NotNull IPermission perm, @Nullable IContextId contextId) {
        boolean permitted = true;
        // In throwing mode, the first check's PermissionDeniedException is caught so the fallback
        // can run. If the fallback is also denied, the fallback's own exception escapes rather
        // than the original one.
        if (throwDenied) {
            try {
                permitted = permitted && this.checkPermission(userInfo, perm, contextId, throwDenied);
            }
            catch (PermissionDeniedException e) {
                if (instance != null) {
                    permitted = permitted && this.checkPermission(userInfo, new ModifyDocumentContentPermission(instance), contextId, throwDenied);
                } else {
                    permitted = permitted && this.checkPermission(userInfo, new ModifyDocumentContentPermission(contextId), contextId, throwDenied);
                    permitted = permitted && this.checkPermission(userInfo, new ManageDocumentPermission(contextId), contextId, throwDenied);
                    permitted = permitted && this.checkPermission(userInfo, new ModifyDocumentFieldsPermission(contextId), contextId, throwDenied);
                }
            }
        } else if (instance != null) {
            // Non-throwing mode expresses the same fallback with ||, so the document permission is
            // queried only when the generic one is missing.
            permitted = permitted && (this.checkPermission(userInfo, perm, contextId, throwDenied) || this.checkPermission(userInfo, new ModifyDocumentContentPermission(instance), contextId, throwDenied));
        } else {
            // && binds tighter than ||, so this reads perm || (content && manage && fields),
            // matching the throwing branch above.
            permitted = permitted && (this.checkPermission(userInfo, perm, contextId, throwDenied) || this.checkPermission(userInfo, new ModifyDocumentContentPermission(contextId), contextId, throwDenied) && this.checkPermission(userInfo, new ManageDocumentPermission(contextId), contextId, throwDenied) && this.checkPermission(userInfo, new ModifyDocumentFieldsPermission(contextId), contextId, throwDenied));
        }
        return permitted;
    }

    @Override
    public boolean canCreateInstance(@NotNull IPObject instance) {
        try {
            TxLogger.began("permissions", "createInstance");
            return checkCanCreateInstance(createCurrentUserInfo(), instance, false);
        } finally {
            TxLogger.ended("permissions", "createInstance");
        }
    }

    @Override
    public void checkCanCreateInstance(@NotNull IPObject instance) {
        try {
            TxLogger.began("permissions", "createInstance");
            checkCanCreateInstance(createCurrentUserInfo(), instance, true);
        } finally {
            TxLogger.ended("permissions", "createInstance");
        }
    }

    @Override
    public boolean canDeleteInstance(@NotNull IPObject instance) {
        try {
            TxLogger.began("permissions", "deleteInstances");
            return checkCanDeleteInstance(createCurrentUserInfo(), instance, false);
        } finally {
            TxLogger.ended("permissions", "deleteInstances");
        }
    }

    @Override
    public void checkCanDeleteInstance(@NotNull IPObject instance) {
        try {
            TxLogger.began("permissions", "deleteInstance");
            checkCanDeleteInstance(createCurrentUserInfo(), instance, true);
        } finally {
            TxLogger.ended("permissions", "deleteInstance");
        }
    }

    /**
     * Instance delete order: revisions go to the prototype check; otherwise repository write, the
     * heading exemption, delete permission and write license.
     */
    private boolean checkCanDeleteInstance(@NotNull UserInfo userInfo, @NotNull IPObject instance, boolean throwDenied) {
        // Uses the literal Revision prototype and the global default context, so every revision
        // shares one delete right.
        if (isRevision(instance)) {
            // Revisions are checked against the global repository context
            return checkCanDeleteInstances(userInfo, "Revision", defaultRepoRootContextId, throwDenied);
        }

        boolean permitted = true;
        permitted = permitted && checkAuthSrcPermission(userInfo, instance, true, throwDenied);
        // The exemption needs the work item's type value to be an IEnumOption with id "heading".
        // Any other type value, or the system property being set, falls through to the normal
        // delete permission.
        if (isWorkItem(instance) && !headingsObeyDeletePermission && !instance.isUnresolvable()) {
            // Headings only need a write license unless headingsObeyDeletePermission is set
            Object value = instance.getValue("type");
            if (value instanceof IEnumOption) {
                IEnumOption option = (IEnumOption) value;
                if ("heading".equals(option.getId())) {
                    // Headings return here after only the license check, so no delete permission
                    // is asked for them. The repository write check above still applies.
                    permitted = permitted && checkLicenseAllowsWriteAccess(userInfo.getUserId(), instance, null, throwDenied);
                    return permitted;
                }
            }
        }
        permitted = permitted && checkPermission(userInfo, new PersistencePermission(instance, null, "delete"), instance.getContextId(), throwDenied);
        permitted = permitted && checkLicenseAllowsWriteAccess(userInfo.getUserId(), instance, null, throwDenied);
        return permitted;
    }


    //
    // Methods for prototype/key based field permission checking
    //

    @Override
    public boolean canReadKey(@Nullable String prototypeName, @Nullable String key, @Nullable IContextId contextId) {
        // With field-permission logging disabled, the same private check runs without TxLogger
        // began/ended; otherwise the logged path below is identical.
        if (txLoggingOfFieldPermissionsDisabled) return checkCanReadKey(createCurrentUserInfo(), prototypeName, key, contextId, false);

        try {
            TxLogger.began("permissions", "readKey");
            return checkCanReadKey(createCurrentUserInfo(), prototypeName, key, contextId, false);
        } finally {
            TxLogger.ended("permissions", "readKey");
        }
    }

    @Override
    public void checkCanReadKey(@Nullable String prototypeName, @Nullable String key, @Nullable IContextId contextId) {
        if (txLoggingOfFieldPermissionsDisabled) {
            checkCanReadKey(createCurrentUserInfo(), prototypeName, key, contextId, true);
            return;
        }

        try {
            TxLogger.began("permissions", "readKey");
            checkCanReadKey(createCurrentUserInfo(), prototypeName, key, contextId, true);
        } finally {
            TxLogger.ended("permissions", "readKey");
        }
    }

    /**
     * Mirrors checkCanReadInstances with the key added to the PersistencePermission. With a null
     * key, the permission built is the same as the prototype-level read.
     */
    private boolean checkCanReadKey(@NotNull UserInfo userInfo, @Nullable String prototypeName, @Nullable String key, IContextId contextId, boolean throwDenied) {
        boolean permitted = true;
        permitted = permitted && checkPermission(userInfo, new PersistencePermission(prototypeName, key, "read", contextId), contextId, throwDenied);
        permitted = permitted && checkLicenseAllowsReadAccess(userInfo.getUserId(), prototypeName, throwDenied);
        return permitted;
    }

    @Override
    public boolean canModifyKey(@Nullable String prototypeName, @Nullable String key, @Nullable IContextId contextId) {
        if  (txLoggingOfFieldPermissionsDisabled) return checkCanModifyKey(createCurrentUserInfo(), prototypeName, key, contextId, false);

        try {
            TxLogger.began("permissions", "modifyKey");
            return checkCanModifyKey(createCurrentUserInfo(), prototypeName, key, contextId, false);
        } finally {
            TxLogger.ended("permissions", "modifyKey");
        }
    }

    @Override
    public void checkCanModifyKey(@Nullable String prototypeName, @Nullable String key, @Nullable IContextId contextId) {
        if (txLoggingOfFieldPermissionsDisabled) {
            checkCanModifyKey(createCurrentUserInfo(), prototypeName, key, contextId, true);
            return;
        }
        try {
            TxLogger.began("permissions", "modifyKey");
            checkCanModifyKey(createCurrentUserInfo(), prototypeName, key, contextId, true);
        } finally {
            TxLogger.ended("permissions", "modifyKey");
        }
    }

    /**
     * Write-type key checks put the license first. WorkItem approvals, comments and watches keys
     * need no WriteAccess, and TestRun records and testParameters map to their own features.
     */
    private boolean checkCanModifyKey(@NotNull UserInfo userInfo, @Nullable String prototypeName, @Nullable String key, @Nullable IContextId contextId, boolean throwDenied) {
        boolean permitted = checkLicenseAllowsWriteAccess(userInfo.getUserId(), prototypeName, key, throwDenied);
        permitted = permitted && checkPermission(userInfo, new PersistencePermission(prototypeName, key, "modify", contextId), contextId, throwDenied);
        return permitted;
    }

    @Override
    public boolean canAddElementToKey(@Nullable String prototypeName, @Nullable String key, @Nullable IContextId contextId) {
        if (txLoggingOfFieldPermissionsDisabled) return checkCanAddElementToKey(createCurrentUserInfo(), prototypeName, key, contextId, false);

        try {
            TxLogger.began("permissions", "addElementToKey");
            return checkCanAddElementToKey(createCurrentUserInfo(), prototypeName, key, contextId, false);
        } finally {
            TxLogger.ended("permissions", "addElementToKey");
        }
    }

    @Override
    public void checkCanAddElementToKey(@Nullable String prototypeName, @Nullable String key, @Nullable IContextId contextId) {
        if (txLoggingOfFieldPermissionsDisabled) {
            checkCanAddElementToKey(createCurrentUserInfo(), prototypeName, key, contextId, true);
            return;
        }

        try {
            TxLogger.began("permissions", "addElementToKey");
            checkCanAddElementToKey(createCurrentUserInfo(), prototypeName, key, contextId, true);
        } finally {
            TxLogger.ended("permissions", "addElementToKey");
        }
    }

    /**
     * Adding an element to a collection field is checked as a create action on that key.
     */
    private boolean checkCanAddElementToKey(@NotNull UserInfo userInfo, @Nullable String prototypeName, @Nullable String key, IContextId contextId, boolean throwDenied) {
        boolean permitted = checkLicenseAllowsWriteAccess(userInfo.getUserId(), prototypeName, key, throwDenied);
        permitted = permitted && checkPermission(userInfo, new PersistencePermission(prototypeName, key, "create", contextId), contextId, throwDenied);
        return permitted;
    }

    @Override
    public boolean canRemoveElementFromKey(@Nullable String prototypeName, @Nullable String key, @Nullable IContextId contextId) {
        if (txLoggingOfFieldPermissionsDisabled) return checkCanRemoveElementFromKey(createCurrentUserInfo(), prototypeName, key, contextId, false);

        try {
            TxLogger.began("permissions", "removeElementFromKey");
            return checkCanRemoveElementFromKey(createCurrentUserInfo(), prototypeName, key, contextId, false);
        } finally {
            TxLogger.ended("permissions", "removeElementFromKey");
        }
    }

    @Override
    public void checkCanRemoveElementFromKey(@Nullable String prototypeName, @Nullable String key, @Nullable IContextId contextId) {
        if (txLoggingOfFieldPermissionsDisabled) {
            checkCanRemoveElementFromKey(createCurrentUserInfo(), prototypeName, key, contextId, true);
            return;
        }

        try {
            TxLogger.began("permissions", "removeElementFromKey");
            checkCanRemoveElementFromKey(createCurrentUserInfo(), prototypeName, key, contextId, true);
        } finally {
            TxLogger.ended("permissions", "removeElementFromKey");
        }
    }

    /**
     * Removing an element from a collection field is checked as a delete action on that key.
     */
    private boolean checkCanRemoveElementFromKey(@NotNull UserInfo userInfo, @Nullable String prototypeName, @Nullable String key, @Nullable IContextId contextId, boolean throwDenied) {
        boolean permitted = checkLicenseAllowsWriteAccess(userInfo.getUserId(), prototypeName, key, throwDenied);
        permitted = permitted && checkPermission(userInfo, new PersistencePermission(prototypeName, key, "delete", contextId), contextId, throwDenied);
        return permitted;
    }

    //
    // Methods for instance/key based field permission checking
    //

    @Override
    public boolean canReadKey(@NotNull IPObject instance, @Nullable String key) {
        if (txLoggingOfFieldPermissionsDisabled) return checkCanReadKey(createCurrentUserInfo(), instance, key, false);

        try {
            TxLogger.began("permissions", "readKey");
            return checkCanReadKey(createCurrentUserInfo(), instance, key, false);
        } finally {
            TxLogger.ended("permissions", "readKey");
        }
    }

    @Override
    public void checkCanReadKey(@NotNull IPObject instance, @Nullable String key) {
        if (txLoggingOfFieldPermissionsDisabled) {
            checkCanReadKey(createCurrentUserInfo(), instance, key, true);
            return;
        }

        try {
            TxLogger.began("permissions", "readKey");
            checkCanReadKey(createCurrentUserInfo(), instance, key, true);
        } finally {
            TxLogger.ended("permissions", "readKey");
        }
    }

    /**
     * Follows checkCanReadInstance, but puts the key into the permission and has no repository or
     * containing-document check. The cache here is keyed by URI and key.
     */
    private boolean checkCanReadKey(@NotNull UserInfo userInfo, @NotNull IPObject instance, String key, boolean throwDenied) {
        if (instance.isPersisted() && InternalROTxContext.canReadKey(instance.getUri(), key)) {
            return true;
        }

        boolean permitted = true;
        if (isRevision(instance) && !"default".equals(instance.getContextId().getClusterName())) {
            IContextId configuredRepositoryContextId = getConfiguredRepositoryContextId(instance.getContextId());
            if (configuredRepositoryContextId.getContextName() == null) {
                // On the revision path, the license is checked before the prototype read, the
                // reverse of checkCanReadInstance. This decides which exception is thrown when
                // both fail, and nothing on this path is cached.
                permitted = permitted && checkLicenseAllowsReadAccess(userInfo, instance, throwDenied);
                permitted = permitted && checkCanReadInstances(userInfo, "Revision", configuredRepositoryContextId, throwDenied);
                return permitted;
            } else {
                permitted = permitted && checkLicenseAllowsReadAccess(userInfo, instance, throwDenied);
                permitted = permitted && checkCanReadInstances(userInfo, "WorkItem", configuredRepositoryContextId, throwDenied);
                return permitted;
            }
        }

        if (isDefaultHomePage(instance)) {
            IPermission permission = getSecurityService().constructPermission("com.cydevia.persistence.object.WikiPage.space._default.page.Home.read");
            permitted = permitted && checkPermission(userInfo, permission, instance.getContextId(), throwDenied);
            permitted = permitted && checkLicenseAllowsReadAccess(userInfo, instance, throwDenied);
            return permitted;
        }

        permitted = permitted && checkPermission(userInfo, new PersistencePermission(instance, key, "read"), instance.getContextId(), throwDenied);
        permitted = permitted && checkLicenseAllowsReadAccess(userInfo, instance, throwDenied);
        if (instance.isPersisted() && permitted) {
            // Only do this ReadOnly transaction local caching for real IPObject instances
            // Only caching accepted permissions
            InternalROTxContext.setCanReadKey(instance.getUri(), key);
        }
        return permitted;
    }

    @Override
    public boolean canModifyKey(@NotNull IPObject instance, @Nullable String key) {
        if (txLoggingOfFieldPermissionsDisabled) return checkCanModifyKey(createCurrentUserInfo(), instance, key, false);

        try {
            TxLogger.began("permissions", "modifyKey");
            return checkCanModifyKey(createCurrentUserInfo(), instance, key, false);
        } finally {
            TxLogger.ended("permissions", "modifyKey");
        }
    }

    @Override
    public void checkCanModifyKey(@NotNull IPObject instance, @Nullable String key) {
        if (txLoggingOfFieldPermissionsDisabled) {
            checkCanModifyKey(createCurrentUserInfo(), instance, key, true);
            return;
        }

        try {
            TxLogger.began("permissions", "modifyKey");
            checkCanModifyKey(createCurrentUserInfo(), instance, key, true);
        } finally {
            TxLogger.ended("permissions", "modifyKey");
        }
    }

    /**
     * Instance key writes check the permission first and the license second, the opposite of the
     * prototype forms. The license goes through the instance, so editing one's own User object
     * needs no license.
     */
    private boolean checkCanModifyKey(UserInfo userInfo, @NotNull IPObject instance, String key, boolean throwDenied) {
        boolean permitted = true;
        permitted = permitted && checkPermission(userInfo, new PersistencePermission(instance, key, "modify"), instance.getContextId(), throwDenied);
        permitted = permitted && checkLicenseAllowsWriteAccess(userInfo.getUserId(), instance, key, throwDenied);
        return permitted;
    }

    @Override
    public boolean canAddElementToKey(@NotNull IPObject instance, @Nullable String key) {
        if (txLoggingOfFieldPermissionsDisabled) return checkCanAddElementToKey(createCurrentUserInfo(), instance, key, false);

        try {
            TxLogger.began("permissions", "addElementToKey");
            return checkCanAddElementToKey(createCurrentUserInfo(), instance, key, false);
        } finally {
            TxLogger.ended("permissions", "addElementToKey");
        }
    }

    @Override
    public void checkCanAddElementToKey(@NotNull IPObject instance, @Nullable String key) {
        if (txLoggingOfFieldPermissionsDisabled) {
            checkCanAddElementToKey(createCurrentUserInfo(), instance, key, true);
            return;
        }

        try {
            TxLogger.began("permissions", "addElementToKey");
            checkCanAddElementToKey(createCurrentUserInfo(), instance, key, true);
        } finally {
            TxLogger.ended("permissions", "addElementToKey");
        }
    }

    /**
     * Adding an element to an instance's field counts as a create action on that key.
     */
    private boolean checkCanAddElementToKey(UserInfo userInfo, @NotNull IPObject instance, @Nullable String key, boolean throwDenied) {
        boolean permitted = true;
        permitted = permitted && checkPermission(userInfo, new PersistencePermission(instance, key, "create"), instance.getContextId(), throwDenied);
        permitted = permitted && checkLicenseAllowsWriteAccess(userInfo.getUserId(), instance, key, throwDenied);
        return permitted;
    }

    @Override
    public boolean canRemoveElementFromKey(@NotNull IPObject instance, @Nullable String key) {
        if (txLoggingOfFieldPermissionsDisabled) return checkCanRemoveElementFromKey(createCurrentUserInfo(), instance, key, false);

        try {
            TxLogger.began("permissions", "removeElementFromKey");
            return checkCanRemoveElementFromKey(createCurrentUserInfo(), instance, key, false);
        } finally {
            TxLogger.ended("permissions", "removeElementFromKey");
        }
    }

    @Override
    public void checkCanRemoveElementFromKey(@NotNull IPObject instance, @Nullable String key) {
        if (txLoggingOfFieldPermissionsDisabled) {
            checkCanRemoveElementFromKey(createCurrentUserInfo(), instance, key, true);
            return;
        }

        try {
            TxLogger.began("permissions", "removeElementFromKey");
            checkCanRemoveElementFromKey(createCurrentUserInfo(), instance, key, true);
        } finally {
            TxLogger.ended("permissions", "removeElementFromKey");
        }
    }

    /**
     * Removing an element from an instance's field counts as a delete action on that key.
     */
    private boolean checkCanRemoveElementFromKey(@NotNull UserInfo userInfo, @NotNull IPObject instance, @Nullable String key, boolean throwDenied) {
        boolean permitted = true;
        permitted = permitted && checkPermission(userInfo, new PersistencePermission(instance, key, "delete"), instance.getContextId(), throwDenied);
        permitted = permitted && checkLicenseAllowsWriteAccess(userInfo.getUserId(), instance, key, throwDenied);
        return permitted;
    }


    /**
     * Derives the context from a revision repository's cluster name by splitting at the last ':'.
     * Example: "alpha:svn" gives context "alpha" in cluster "default", and "a:b:svn" gives "a:b".
     * A name without ':', or a null id, gives the global default context.
     */
    @NotNull
    private IContextId getConfiguredRepositoryContextId(@Nullable IContextId repositoryContextId) {
        String contextName = null;
        if (repositoryContextId != null) {
            String repoName = repositoryContextId.getClusterName();
            int delimIdx = repoName.lastIndexOf(REPO_NAME_DELIM);
            if (delimIdx >= 0) {
                contextName = repoName.substring(0, delimIdx);
                repoName = repoName.substring(delimIdx+1);
            }
            if (contextName != null) return ContextId.getContextIdFromClusterAndContext("default", contextName);
        }
        return ContextId.getGlobalContextId("default");
    }

    /**
     * The write flag picks canWrite or canRead. In throwing mode this builds its own
     * PermissionDeniedException, naming the object id for persisted objects or toString() for new
     * ones, as in "Repository write permission denied for ...".
     */
    private boolean checkAuthSrcPermission(@NotNull UserInfo userInfo, @NotNull IPObject instance, boolean write, boolean throwDenied) {
        AuthenticationSourcePermission authSrcPermission = getAuthSrcPermission(userInfo.getUserId(), instance);
        boolean permitted = write ? authSrcPermission.canWrite() : authSrcPermission.canRead();
        if (!permitted && throwDenied) {
            String permissionName = write ? "write" : "read";
            String instanceId = instance.isPersisted() ? instance.getObjectId().toString() : instance.toString();
            String msg = String.format("Repository %s permission denied for %s", permissionName, instanceId);
            throw new PermissionDeniedException(userInfo.getUserId(), null, instance.getContextId(), msg);
        }
        return permitted;
    }

    /**
     * The system user (the user of the system subject) and, when no authentication-source service
     * exists, every user get READ_WRITE; otherwise the service decides per user and object.
     */
    @NotNull
    private AuthenticationSourcePermission getAuthSrcPermission(String userId, @NotNull IPObject instance) {
        String systemUserId = getSecurityService().getSubjectUser(getSecurityService().getSystemUserSubject());
        if (authSrcPermissionService == null || systemUserId != null && systemUserId.equals(userId)) {
            return AuthenticationSourcePermission.READ_WRITE;
        }
        return authSrcPermissionService.getAuthSrcPermission(userId, instance);
    }

    /**
     * In throwing mode no result is inspected and true is returned, so a denial must arrive as an
     * exception from the security service's checkPermission. In non-throwing mode, hasPermission's
     * answer is returned.
     */
    private boolean checkPermission(@NotNull UserInfo userInfo, @NotNull IPermission permission, @Nullable IContextId contextId, boolean throwDenied) {
        boolean permitted = true;
        if (throwDenied) {
            getSecurityService().checkPermission(userInfo.getUserId(), permission, contextId);
        } else {
            permitted = getSecurityService().hasPermission(userInfo.getUserId(), permission, contextId);
        }
        return permitted;
    }


    //
    // License checking
    //

    private boolean checkLicenseAllowsReadAccess(@NotNull UserInfo userInfo, @NotNull IPObject instance, boolean throwDenied) {
        // Reduces the instance to its prototype name, because read license rules depend only on
        // the type.
        String prototypeName = instance.getPrototype().getName();
        return checkLicenseAllowsReadAccess(userInfo.getUserId(), prototypeName, throwDenied);
    }

    /**
     * Only TestRun, Plan and RichPage need a read feature; every other prototype, including null,
     * passes. The denial names the security service's current user and the localized prototype
     * name, with a separate message when the name is null.
     */
    private boolean checkLicenseAllowsReadAccess(@Nullable String userId, @Nullable String prototypeName, boolean throwDenied) {
        boolean permitted = true;
        if (TESTRUN_PROTO.equals(prototypeName)) {
            permitted = licenseSecurityManager.isFeatureAvailableForUser(FeatureEnum.TestRunsReadAccess, userId);
        } else if (PLAN_PROTO.equals(prototypeName)) {
            permitted = licenseSecurityManager.isFeatureAvailableForUser(FeatureEnum.PlansReadAccess, userId);
        } else if (RICHPAGE_PROTO.equals(prototypeName)) {
            permitted = licenseSecurityManager.isFeatureAvailableForUser(FeatureEnum.RichPagesReadAccess, userId);
        }
        if (!permitted && throwDenied) {
            String user = getSecurityService().getCurrentUser();
            String msg;
            if (prototypeName != null) {
                msg = Localization.getString("security.readLicenseDenied", new String[]{ getLocalizedProtoName(prototypeName) });
            } else {
                msg = Localization.getString("security.readLicenseDenied.unknownType");
            }
            throw new PermissionDeniedException(user, null, null, msg);
        }
        return permitted;
    }

    /**
     * A user writing their own persisted User object (local object name equal to userId) passes
     * without any license feature check.
     */
    private boolean checkLicenseAllowsWriteAccess(@Nullable String userId, @NotNull IPObject instance, @Nullable String key, boolean throwDenied) {
        String instanceUserId = getUserIdIfUser(instance);
        if (instanceUserId != null && instanceUserId.equals(userId)) {
            return true;
        }
        String prototypeName = instance.getPrototype().getName();
        return checkLicenseAllowsWriteAccess(userId, prototypeName, key, throwDenied);
    }

    /**
     * Key-less shortcut used by the prototype-level and instance-level create, modify and delete
     * checks.
     */
    private boolean checkLicenseAllowsWriteAccess(@Nullable String userId, @Nullable String prototypeName, boolean throwDenied) {
        return checkLicenseAllowsWriteAccess(userId, prototypeName, null, throwDenied);
    }

    /**
     * Maps prototype and key to a license feature; unlisted prototypes, and a null prototype, need
     * the general WriteAccess feature. Example: TestRun with key "records" needs
     * TestRunsExecution, while TestRun with any key other than records or testParameters needs
     * TestRunsWriteAccess.
     */
    private boolean checkLicenseAllowsWriteAccess(@Nullable String userId, @Nullable String prototypeName, @Nullable String key, boolean throwDenied) {
        boolean permitted = true;
        if (WORKITEM_PROTO.equals(prototypeName)) {
            // A null key is not one of the exempt keys, so whole-object work item writes need
            // WriteAccess unless WereOnlyCommentsChangedContext is active.
            if (!WORKITEM_KEY_APPROVALS.equals(key)
                    && !WORKITEM_KEY_COMMENTS.equals(key)
                    && !WORKITEM_KEY_WATCHES.equals(key)
                    && !WereOnlyCommentsChangedContext.isIn()) {
                permitted = licenseSecurityManager.isFeatureAvailableForUser(FeatureEnum.WriteAccess, userId);
            }
        } else if (BASELINE_PROTO.equals(prototypeName)) {
            permitted = licenseSecurityManager.isFeatureAvailableForUser(FeatureEnum.BaselinesCreationAndManagement, userId);
        } else if (TESTRUN_PROTO.equals(prototypeName)) {
            if (TESTRUN_KEY_RECORDS.equals(key)) {
                permitted = licenseSecurityManager.isFeatureAvailableForUser(FeatureEnum.TestRunsExecution, userId);
            } else if (TESTRUN_KEY_TEST_PARAMETERS.equals(key)) {
                permitted = licenseSecurityManager.isFeatureAvailableForUser(FeatureEnum.TestParametersInTestRuns, userId);
            }  else {
                permitted = licenseSecurityManager.isFeatureAvailableForUser(FeatureEnum.TestRunsWriteAccess, userId);
            }
        } else if (MODULE_PROTO.equals(prototypeName)) {
            // Document writes made inside WereOnlyCommentsChangedContext skip the Modules feature
            // check.
            if (!WereOnlyCommentsChangedContext.isIn()) {
                permitted = licenseSecurityManager.isFeatureAvailableForUser(FeatureEnum.Modules, userId);
            }
        } else if (PLAN_PROTO.equals(prototypeName)) {
            permitted = licenseSecurityManager.isFeatureAvailableForUser(FeatureEnum.PlansModify, userId);
        } else if (COMMENT_PROTO.equals(prototypeName)
                || MODULE_COMMENT_PROTO.equals(prototypeName)       // Non-WorkItem Comment types
                || TESTRUN_COMMENT_PROTO.equals(prototypeName)      // Non-WorkItem Comment types
                || DOCUMENT_SIGNATURE_PROTO.equals(prototypeName)   // No license check
                || TEST_RUN_SIGNATURE_PROTO.equals(prototypeName)) { // No license check
            // Do nothing
        } else {
            permitted = licenseSecurityManager.isFeatureAvailableForUser(FeatureEnum.WriteAccess, userId);
        }
        if (!permitted && throwDenied) {
            String user = getSecurityService().getCurrentUser();
            String msg;
            if (prototypeName != null) {
                msg = Localization.getString("security.modifyLicenseDenied",
                        new String[]{ getLocalizedProtoName(prototypeName) });
            } else {
                msg = Localization.getString("security.modifyLicenseDenied.unknownType");
            }
            throw new PermissionDeniedException(user, null, null, msg);
        }
        return permitted;
    }

    /**
     * Comment and ModuleComment share the Comment label. Other prototypes use the
     * "field.<name>._proto.label" message when it exists and the raw name otherwise, e.g.
     * "TestRun" looks up "field.TestRun._proto.label".
     */
    @NotNull
    private String getLocalizedProtoName(@NotNull String prototype) {
        switch (prototype) {
            case COMMENT_PROTO:
            case MODULE_COMMENT_PROTO:
                return Localization.getString("field.Comment._proto.label");
            default:
                String messageKey = "field." + prototype + "._proto.label";
                return Localization.keyExists(messageKey) ? Localization.getString(messageKey) : prototype;
        }
    }

    /**
     * Only a persisted User object yields an id. A new User object returns null, so creating one
     * still needs a license.
     */
    @Nullable
    private String getUserIdIfUser(@NotNull IPObject object) {
        if (hasPrototype(object, USER_PROTO)) {
            if (object.isPersisted()) {
                return object.getLocalId().getObjectName();
            }
        }
        return null;
    }

    private boolean isWorkItem(@NotNull IPObject object) {
        return hasPrototype(object, WORKITEM_PROTO);
    }

    private boolean isWikiPage(@NotNull IPObject object) {
        return hasPrototype(object, WIKIPAGE_PROTO);
    }

    /**
     * True only for a persisted WikiPage named "Home" whose container object is named "_default".
     * Unpersisted pages are rejected before getLocalId is read.
     */
    private boolean isDefaultHomePage(@NotNull IPObject object) {
        if (!object.isPersisted()) {
            return false;
        }
        ILocalId localId = object.getLocalId();
        if (isWikiPage(object) && "Home".equals(localId.getObjectName()) && "_default".equals(localId.getContainerId().getObjectName())) {
            return true;
        }
        return false;
    }

    private boolean isRevision(@NotNull IPObject object) {
        return hasPrototype(object, "Revision");
    }

    /**
     * Exact, case-sensitive comparison of the object's prototype name.
     */
    private boolean hasPrototype(@NotNull IPObject object, @NotNull String prototypeName) {
        return prototypeName.equals(object.getPrototype().getName());
    }

    /**
     * Carries the user id plus a memoized flag telling whether that id is the security service's
     * current user; the flag gates the read-instance cache.
     */
    private class UserInfo {
        @Nullable
        private final String userId;
        private boolean currentChecked;
        private boolean current;

        public UserInfo(@Nullable String userId) {
            this.userId = userId;
        }

        /**
         * Used for the current user, so the flag is preset and isCurrent never asks the security
         * service.
         */
        public UserInfo(@Nullable String userId, boolean current) {
            this.userId = userId;
            this.currentChecked = true;
            this.current = current;
        }

        @Nullable
        public String getUserId() {
            return userId;
        }

        /**
         * The first call compares the id with getCurrentUser and stores the outcome. A null
         * current user means not current, and a null userId is never current when a current user
         * exists.
         */
        public boolean isCurrent() {
            if (currentChecked) {
                return current;
            }
            this.currentChecked = true;
            String currentUserId = getSecurityService().getCurrentUser();
            current = currentUserId != null ? currentUserId.equals(this.userId) : false;
            return current;
        }
    }

    /**
     * Returns a fresh UserInfo for any id without touching the per-context cache.
     */
    @NotNull
    public UserInfo createUserInfo(@Nullable String userId) {
        return new UserInfo(userId);
    }

    /**
     * Reuses the UserInfo stored in InternalROTxContext when present, so repeated checks in one
     * context resolve the current user once. The cast expects that whatever was stored there is
     * this class's UserInfo.
     */
    @NotNull
    public UserInfo createCurrentUserInfo() {
        UserInfo userInfo = (UserInfo)InternalROTxContext.getUserInfo();
        if (userInfo == null) {
            userInfo = new UserInfo(getSecurityService().getCurrentUser(), true);
            InternalROTxContext.setUserInfo(userInfo);
        }
        return userInfo;
    }

    /**
     * A null iterable is ignored; otherwise a CustomSetsPreEvaluator is created over the instances
     * and its run() is invoked directly on the calling thread.
     */
    @Override
    public void preEvaluateCustomSets(@Nullable Iterable<IPObject> instances) {
        if (instances != null) {
            new CustomSetsPreEvaluator(instances).run();
        }
    }


}
