/*
 * Builds a hierarchical permission for persistent data out of an optional object, prototype, key
 * and action; PersistencePermissionHelper encodes and parses the permission name.
 * getParentPermissions derives the parents once through the overridable fillParentPermissions and
 * caches them. The chain usually widens from object and key to object, to prototype and key, to
 * prototype, to key, to action only, or climbs to a container. Document cases branch off to
 * ManageDocumentPermission, ModifyDocumentContentPermission and ModifyDocumentFieldsPermission.
 * Services are looked up at construction and stay null when the platform is not initialized.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.security.DocumentFieldModifyContext;
import com.cydevia.platform.internal.security.PersistencePermissionHelper;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.IDynamicRolesProviderRegistry;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.Permission;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PersistencePermission extends Permission {
    @NotNull
    public static final String ACTION_CREATE = "create";
    @NotNull
    public static final String ACTION_DELETE = "delete";
    @NotNull
    public static final String ACTION_MODIFY = "modify";
    @NotNull
    public static final String ACTION_READ = "read";
    /**
     * The bound object, or null for permissions at the prototype, key or action level.
     */
    protected final IPObject pobject;
    @Nullable
    protected final IContextId contextId;
    /**
     * May be null, in which case the permission is not tied to a prototype.
     */
    protected final String prototypeName;
    /**
     * A field name, or null when the permission covers the whole object or prototype.
     */
    protected final String key;
    @NotNull
    protected final String action;

    /**
     * An unpersisted object has no object id, so it gets the fixed instance part "NEW" in the
     * permission name.
     */
    @Nullable
    private static String getInstanceId(@Nullable IPObject pobject) {
        if (pobject == null) {
            return null;
        } else {
            return pobject.isPersisted() ? pobject.getObjectId().toNormalizedString() : "NEW";
        }
    }

    /**
     * Holds the cached result of deriveParentPermissions; null means it has not been computed yet.
     */
    private IPermission[] parentPermissions = null;
    protected final IDataService dataService;
    private final IDynamicRolesProviderRegistry dynamicRolesProviderRegistry;

    /**
     * If the name embeds an object id, the object is resolved through the data service and
     * supplies both context and prototype; otherwise only the prototype is taken from the name and
     * the context stays null. Names the helper does not recognise throw IllegalArgumentException.
     */
    public PersistencePermission(@NotNull String name) {
        super(name);
        this.dataService = PlatformContext.isInitialized() ? (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class) : null;
        this.dynamicRolesProviderRegistry = PlatformContext.isInitialized() ? (IDynamicRolesProviderRegistry) PlatformContext
                .getPlatform().lookupService(IDynamicRolesProviderRegistry.class) : null;
        if (!PersistencePermissionHelper.isPersistencePermission(name)) {
            throw new IllegalArgumentException("Unknown permission: " + name);
        } else {
            IObjectId objId = PersistencePermissionHelper.extractObjectIdFromName(name);
            if (objId != null) {
                this.pobject = this.dataService.getInstance(objId);
                this.contextId = objId.getContextId();
                this.prototypeName = this.pobject.getPrototype().getName();
            } else {
                this.pobject = null;
                this.contextId = null;
                this.prototypeName = PersistencePermissionHelper.extractPrototypeFromName(name);
            }

            this.key = PersistencePermissionHelper.extractKeyFromName(name);
            this.action = PersistencePermissionHelper.extractActionFromName(name);
        }
    }

    /**
     * Builds a permission with no instance part in its name; pobject is null.
     */
    public PersistencePermission(@Nullable String prototypeName, @Nullable String key, @NotNull String action, @Nullable IContextId contextId) {
        super(PersistencePermissionHelper.constructPermissionName(null, prototypeName, key, action));
        this.dataService = PlatformContext.isInitialized() ? (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class) : null;
        this.dynamicRolesProviderRegistry = PlatformContext.isInitialized() ? (IDynamicRolesProviderRegistry) PlatformContext
                .getPlatform().lookupService(IDynamicRolesProviderRegistry.class) : null;
        this.pobject = null;
        this.contextId = contextId;
        this.prototypeName = prototypeName;
        this.key = key;
        this.action = action;
    }

    /**
     * Context and prototype come from the object, and the name's instance part is its normalized
     * id, or NEW.
     */
    public PersistencePermission(@NotNull IPObject pobject, @Nullable String key, @NotNull String action) {
        super(PersistencePermissionHelper.constructPermissionName(getInstanceId(pobject), pobject.getPrototype().getName(), key, action));
        this.dataService = PlatformContext.isInitialized() ? (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class) : null;
        this.dynamicRolesProviderRegistry = PlatformContext.isInitialized() ? (IDynamicRolesProviderRegistry) PlatformContext
                .getPlatform().lookupService(IDynamicRolesProviderRegistry.class) : null;
        this.pobject = pobject;
        this.contextId = pobject.getContextId();
        this.prototypeName = pobject.getPrototype().getName();
        this.key = key;
        this.action = action;
    }

    @Nullable
    private IObjectId getContainerId(@NotNull IObjectId objId) {
        // Returns the same id with the container's local id swapped in, or null when the local id
        // has no container.
        ILocalId containerLocalId = objId.getLocalId().getContainerId();
        return containerLocalId != null ? objId.setLocalId(containerLocalId) : null;
    }

    /**
     * The container annotation names the container prototype, and the backref annotation names the
     * container's key. Without a backref, any non-read action becomes modify on the whole
     * container, e.g. delete becomes modify; with a backref, the action is kept and applies to
     * that key.
     */
    @Nullable
    private PersistencePermission getContainerPrototypeParentPermission() {
        IPrototype proto = this.dataService.getPrototype(this.prototypeName);
        if (proto == null) {
            return null;
        } else {
            String containerProto = proto.getAnnotationValue("com.cydevia.platform.persistence.container");
            if (containerProto == null) {
                return null;
            } else {
                String containerAction = this.action;
                String backref = proto.getAnnotationValue("com.cydevia.platform.persistence.container.backref");
                if (backref == null && !"read".equals(containerAction)) {
                    containerAction = "modify";
                }

                return new PersistencePermission(containerProto, backref, containerAction, this.contextId);
            }
        }
    }

    @Nullable
    private PersistencePermission getContainerObjectParentPermission() {
        // This is the object-level counterpart; it returns null for unpersisted objects, for
        // objects without a container id, or when the container has no prototype.
        if (!this.pobject.isPersisted()) {
            return null;
        } else {
            IObjectId containerId = this.getContainerId(this.pobject.getObjectId());
            if (containerId == null) {
                return null;
            } else {
                IPObject container = this.dataService.getInstance(containerId);
                if (container.getPrototype() == null) {
                    return null;
                } else {
                    IPrototype proto = this.pobject.getPrototype();
                    String containerAction = this.action;
                    String backref = proto.getAnnotationValue("com.cydevia.platform.persistence.container.backref");
                    if (backref == null && !"read".equals(containerAction)) {
                        containerAction = "modify";
                    }

                    return new PersistencePermission(container, backref, containerAction);
                }
            }
        }
    }

    private static boolean isCreateDeleteAction(@NotNull String action) {
        return "create".equals(action) || "delete".equals(action);
    }

    @NotNull
    private final IPermission[] deriveParentPermissions() {
        // A permission with no object, prototype or key is the root and has no parents. The
        // HashSet merges parents that compare equal.
        if (this.pobject == null && this.prototypeName == null && this.key == null) {
            return EMPTY;
        } else {
            Collection<IPermission> parents = new HashSet();
            this.fillParentPermissions(parents);
            return (IPermission[]) parents.toArray(EMPTY);
        }
    }

    /**
     * The branches are tried in order and the first match wins, so the document rules come before
     * the generic chain. Read actions match no document rule, so they always take the generic
     * path.
     */
    protected void fillParentPermissions(@NotNull Collection<IPermission> parentCol) {
        if (this.pobject != null) {
            if (!"read".equals(this.action) && (ManageDocumentPermission.isRelevant(this.prototypeName, this.key) || this.isModuleCommentDelete())) {
                parentCol.add(new ManageDocumentPermission(this.pobject));
            } else if (!"read".equals(this.action) && ModifyDocumentContentPermission.isRelevant(this.prototypeName, this.key)) {
                parentCol.add(new ModifyDocumentContentPermission(this.pobject));
            } else if (this.isCreateModuleComment()) {
                // Outside WereOnlyCommentsChangedContext, creating a comment also requires content
                // modify on the comment's module, if it has one. In either case, create on the
                // ModuleComment prototype is added.
                IPObject module;
                if (!WereOnlyCommentsChangedContext.isIn()) {
                    module = (IPObject) this.pobject.getValue("module");
                    if (module != null) {
                        parentCol.add(new ModifyDocumentContentPermission(module));
                    }
                }

                parentCol.add(new PersistencePermission(this.prototypeName, this.key, this.action, this.contextId));
            } else if (!"read".equals(this.action) && ModifyDocumentContentPermission.isRelevantForWI(this.pobject, this.key)) {
                // Inside DocumentFieldModifyContext, a work item field change takes the generic
                // chain instead of the document content permission.
                if (DocumentFieldModifyContext.isIn()) {
                    parentCol.add(new PersistencePermission(this.prototypeName, this.key, this.action, this.contextId));
                    this.addParentFromKeyWithObject(parentCol);
                } else {
                    parentCol.add(new ModifyDocumentContentPermission((IPObject) this.pobject.getValue("module")));
                }
            } else if (!"read".equals(this.action) && ModifyDocumentFieldsPermission.isRelevant(this.prototypeName, this.key, this.contextId)) {
                parentCol.add(new ModifyDocumentFieldsPermission(this.pobject));
            } else {
                // Generic path: for an object with key k and action delete, the parents are delete
                // on its prototype with k, plus modify on the object without a key. With no key,
                // the parent is the container object, if there is one.
                parentCol.add(new PersistencePermission(this.prototypeName, this.key, this.action, this.contextId));
                this.addParentFromKeyWithObject(parentCol);
            }
        } else if (this.prototypeName != null) {
            if (!"read".equals(this.action) && ManageDocumentPermission.isRelevant(this.prototypeName, this.key)) {
                parentCol.add(new ManageDocumentPermission(this.contextId));
            } else if (!"read".equals(this.action) && ModifyDocumentContentPermission.isRelevant(this.prototypeName, this.key)) {
                parentCol.add(new ModifyDocumentContentPermission(this.contextId));
            } else if (this.isCreateModuleComment()) {
                if (!WereOnlyCommentsChangedContext.isIn()) {
                    parentCol.add(new ModifyDocumentContentPermission(this.contextId));
                }

                // The key is null here, because isCreateModuleComment requires it, so this parent
                // is action-level create.
                parentCol.add(new PersistencePermission(null, this.key, this.action, this.contextId));
            } else if (!"read".equals(this.action) && ModifyDocumentFieldsPermission.isRelevant(this.prototypeName, this.key, this.contextId)) {
                parentCol.add(new ModifyDocumentFieldsPermission(this.contextId));
            } else {
                // Generic prototype path: the key-level parent without a prototype, plus the
                // prototype without a key, or the container prototype when there is no key.
                parentCol.add(new PersistencePermission(null, this.key, this.action, this.contextId));
                this.addParentFromKeyWithPrototype(parentCol);
            }
        } else {
            this.addParentFromKey(parentCol);
        }

    }

    private void addParentFromKeyWithObject(@NotNull Collection<IPermission> parentCol) {
        if (this.key != null) {
            // Keyed create and delete become modify on the whole object; other actions keep their
            // action.
            if (!isCreateDeleteAction(this.action)) {
                parentCol.add(new PersistencePermission(this.pobject, null, this.action));
            } else {
                parentCol.add(new PersistencePermission(this.pobject, null, "modify"));
            }
        } else {
            PersistencePermission containerPerm = this.getContainerObjectParentPermission();
            if (containerPerm != null) {
                parentCol.add(containerPerm);
            }
        }

    }

    private void addParentFromKeyWithPrototype(@NotNull Collection<IPermission> parentCol) {
        if (this.key != null) {
            if (!isCreateDeleteAction(this.action)) {
                parentCol.add(new PersistencePermission(this.prototypeName, null, this.action, this.contextId));
            } else {
                parentCol.add(new PersistencePermission(this.prototypeName, null, "modify", this.contextId));
            }
        } else {
            PersistencePermission containerPerm = this.getContainerPrototypeParentPermission();
            if (containerPerm != null) {
                parentCol.add(containerPerm);
            }
        }

    }

    /**
     * Key-only permissions climb to action only, with create and delete turned into modify;
     * without a key nothing is added.
     */
    private void addParentFromKey(@NotNull Collection<IPermission> parentCol) {
        if (this.key != null) {
            if (!isCreateDeleteAction(this.action)) {
                parentCol.add(new PersistencePermission(null, null, this.action, this.contextId));
            } else {
                parentCol.add(new PersistencePermission(null, null, "modify", this.contextId));
            }
        }

    }

    private boolean isCreateModuleComment() {
        // Matches creating a whole ModuleComment, not a key of one.
        return "create".equals(this.action) && "ModuleComment".equals(this.prototypeName) && this.key == null;
    }

    private boolean isModuleCommentDelete() {
        // Removing from a Module's comments key counts as document management and is routed to
        // ManageDocumentPermission.
        return "delete".equals(this.action) && "comments".equals(this.key) && "Module".equals(this.prototypeName);
    }

    @NotNull
    public IPermission[] getParentPermissions() {
        // Parents are derived on first use and then reused; they reflect the thread contexts
        // active at that first call.
        if (this.parentPermissions == null) {
            this.parentPermissions = this.deriveParentPermissions();
        }

        return this.parentPermissions;
    }

    @NotNull
    public Collection<String> getDynamicRoles(@Nullable String user) {
        // Dynamic roles are only looked up for object-bound permissions; all others get an empty
        // list.
        return this.pobject != null ? this.dynamicRolesProviderRegistry.getDynamicRoles(user, this.pobject) : Collections.emptyList();
    }

    @Nullable
    public Boolean isInCustomSet(@Nullable String customSet) {
        // Returns null, meaning undetermined, for a keyed permission on an unpersisted object.
        // Otherwise it delegates to the bound object, which is cast to PObject.
        if (this.pobject != null) {
            return !this.pobject.isPersisted() && this.key != null ? null : ((PObject) this.pobject).isInCustomSet(customSet);
        } else {
            // Permissions without an object are never in a custom set.
            return false;
        }
    }

    @Nullable
    protected IPObject getPObject() {
        return this.pobject;
    }

    @NotNull
    public PermissionDeniedException denied() {
        // The denial is reported for the data service's current user, not for a passed-in user.
        String currentUser = this.dataService.getSecurityService().getCurrentUser();
        return new PermissionDeniedException(currentUser, this, this.contextId);
    }

}
