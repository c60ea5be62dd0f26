/*
 * Defines the permission to modify a Module's content, and the tests that decide which changes
 * need it. PersistencePermission.fillParentPermissions calls isRelevant for Module keys and
 * isRelevantForWI for keys of work items that belong to a module, then adds this permission as a
 * parent. This class's own fillParentPermissions links an instance-bound permission to the
 * context-wide one, and the context-wide one to plain modify on its prototype. Inside
 * WereOnlyCommentsChangedContext it instead adds create on the comments plus modify on the module.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.security.PersistencePermissionHelper;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModifyDocumentContentPermission extends PersistencePermission {
    @NotNull
    public static final Set<String> RELEVANT_KEYS_OF_WORKITEM;
    @NotNull
    static final String ACTION_NAME = "modifyContent";
    @NotNull
    public static final String PERMISSION_NAME = "com.cydevia.persistence.object.Module.modifyContent";
    @NotNull
    private static final Set<String> RELEVANT_KEYS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("homePageContent", "rootNode", "attachments")));

    /**
     * Only Module keys listed in RELEVANT_KEYS qualify, e.g. ("Module", "rootNode") is true while
     * ("Module", "title") and ("WorkItem", "rootNode") are false.
     */
    static boolean isRelevant(@NotNull String prototype, @NotNull String key) {
        return "Module".equals(prototype) && RELEVANT_KEYS.contains(key);
    }

    /**
     * The unresolvable check runs first, so getPrototype and getValue are only called on
     * resolvable objects; the work item must also hold a non-null module value.
     */
    static boolean isRelevantForWI(@NotNull IPObject pObject, @NotNull String key) {
        if (pObject.isUnresolvable()) {
            return false;
        } else if ("WorkItem".equals(pObject.getPrototype().getName()) && pObject.getValue("module") != null && isAffectingDocumentHomepage(pObject, key)) {
            return true;
        }
        return false;
    }

    private static boolean isAffectingDocumentHomepage(@NotNull IPObject pObject, @NotNull String key) {
        // Listed keys short-circuit, so the custom field prototype is only looked up for keys
        // outside the set.
        return RELEVANT_KEYS_OF_WORKITEM.contains(key) || isTestSteps(pObject.getCustomFieldPrototype(key).getType());
    }

    private static boolean isTestSteps(@NotNull IType type) {
        // The instanceof check guards the cast; any non-struct type yields false.
        return type instanceof IStructType && "TestSteps".equals(((IStructType)type).getStructTypeId());
    }

    public ModifyDocumentContentPermission(@Nullable IContextId contextId) {
        super("Module", null, ACTION_NAME, contextId);
    }

    public ModifyDocumentContentPermission(@NotNull IPObject pobject) {
        super(pobject, null, ACTION_NAME);
    }

    /**
     * Rebuilds the permission from its full name; PersistencePermissionFactory sends names ending
     * in modifyContent here.
     */
    ModifyDocumentContentPermission(@NotNull String name) {
        super(name);
    }

    protected void fillParentPermissions(@NotNull Collection<IPermission> parentsCol) {
        if (WereOnlyCommentsChangedContext.isIn()) {
            final Collection<IPObject> createdComments = WereOnlyCommentsChangedContext.getCreatedComments();
            // With no concrete module or no recorded comments, the parents fall back to
            // prototype-level ModuleComment create plus modify on this permission's prototype.
            if (this.pobject == null || createdComments.isEmpty()) {
                parentsCol.add(new PersistencePermission("ModuleComment", null, PersistencePermission.ACTION_CREATE, contextId));
                parentsCol.add(new PersistencePermission(this.prototypeName, null, PersistencePermission.ACTION_MODIFY, this.contextId));

            } else {
                // Otherwise each created comment gets its own instance-level create permission,
                // and the module itself gets instance-level modify.
                for(IPObject comment : createdComments) {
                    parentsCol.add(new PersistencePermission(comment, null, PersistencePermission.ACTION_CREATE));
                }
                parentsCol.add(new PersistencePermission(pobject, null, PersistencePermission.ACTION_MODIFY));

            }
        } else if (this.pobject != null) {
            // An instance-bound permission climbs to the context-wide one, whose own parent is the
            // else branch below: modify on the prototype.
            parentsCol.add(new ModifyDocumentContentPermission(this.contextId));
        } else {
            parentsCol.add(new PersistencePermission(this.prototypeName, null, "modify", this.contextId));
        }
    }

    @NotNull
    public PermissionDeniedException denied(@Nullable String user, @Nullable IPermission originalPermission, @Nullable IContextId contextId) {
        // The localized prefix is followed by the helper's detail text, which describes the
        // original permission when one is given and this one otherwise.
        String mess = Localization.getString("permission.denied.modifyDocumentContent") + " " + PersistencePermissionHelper.constructPDEMessage(user, originalPermission != null ? originalPermission : this, contextId, this);
        return new PermissionDeniedException(user, this, contextId, mess);
    }
    static {
        RELEVANT_KEYS_OF_WORKITEM = Collections.unmodifiableSet(new HashSet(Arrays.asList("title", "description", "attachments")));
    }
}
