/*
 * Permission for the "manageDocument" action on Module objects, either on one object or across a
 * context. An object-level permission has the context-wide manageDocument permission as its
 * parent, and that one has the "modify" permission on the prototype as its parent. isRelevant
 * reports whether a Module field key belongs to a fixed set of document settings.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.security.PersistencePermissionHelper;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ManageDocumentPermission extends PersistencePermission
{
    /**
     * Module field keys counted by isRelevant; the set is fixed and unmodifiable.
     */
    @NotNull
    private static final Set<String> RELEVANT_KEYS = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[]{"autoSuspect", "usesOutlineNumbering", "outlineNumbering", "renderingLayouts", "headingSidebarFields", "type", "moduleName", "title", "moduleFolder", "structureLinkRole"})));

    @NotNull
    static final String ACTION_NAME = "manageDocument";

    @NotNull
    public static final String PERMISSION_NAME = "com.cydevia.persistence.object.Module.manageDocument";

    /**
     * True only for prototype "Module" with a listed key: ("Module", "title") is true, while
     * ("WorkItem", "title") and ("Module", "description") are false.
     */
    static boolean isRelevant(@NotNull String prototype, @NotNull String key)
    {
        if (("Module".equals(prototype)) && (RELEVANT_KEYS.contains(key))) return true;
        return false;
    }

    public ManageDocumentPermission(@Nullable IContextId contextId)
    {
        super("Module", null, ACTION_NAME, contextId);
    }

    public ManageDocumentPermission(@NotNull IPObject pobject)
    {
        super(pobject, null, ACTION_NAME);
    }

    ManageDocumentPermission(@NotNull String name)
    {
        super(name);
    }

    /**
     * A permission tied to an object gets the context-wide manageDocument permission as its
     * parent; a context-wide one gets "modify" on the same prototype in the same context.
     */
    protected void fillParentPermissions(@NotNull Collection<IPermission> parentsCol)
    {
        if (this.pobject != null)
        {
            parentsCol.add(new ManageDocumentPermission(this.contextId));
        }
        else
            parentsCol.add(new PersistencePermission(this.prototypeName, null, "modify", this.contextId));
    }

    @NotNull
    public PermissionDeniedException denied(@Nullable String user, @Nullable IPermission originalPermission,
                                            @Nullable IContextId contextId)
    {
        // The message is the localized "permission.denied.manageDocument" text, a space, and then
        // the helper's message, which describes originalPermission when it is given and this
        // permission otherwise.
        String mess = new StringBuilder().append(Localization.getString("permission.denied.manageDocument")).append(" ").append(PersistencePermissionHelper.constructPDEMessage(user, originalPermission != null ? originalPermission : this, contextId, this)).toString();
        return new PermissionDeniedException(user, this, contextId, mess);
    }
}
