/*
 * Permission for the "manageSignatures" action on Module objects, either on one object or across a
 * context. An object-level permission has the context-wide one as its only parent. The
 * context-wide one adds no parent, so the chain ends there, unlike manageDocument, which continues
 * to "modify".
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ManageSignaturesDocumentPermission extends PersistencePermission
{
    @NotNull
    public static final String ACTION_NAME = "manageSignatures";

    @NotNull
    public static final String PERMISSION_NAME = "com.cydevia.persistence.object.Module.manageSignatures";

    ManageSignaturesDocumentPermission(@NotNull String name)
    {
        super(name);
    }

    public ManageSignaturesDocumentPermission(@Nullable IContextId contextId)
    {
        super("Module", null, ACTION_NAME, contextId);
    }

    public ManageSignaturesDocumentPermission(@NotNull IPObject pobject)
    {
        super(pobject, null, ACTION_NAME);
    }

    /**
     * Without an object nothing is added, so parentCol is left as it was passed in.
     */
    protected void fillParentPermissions(@NotNull Collection<IPermission> parentCol)
    {
        if (this.pobject != null)
            parentCol.add(new ManageSignaturesDocumentPermission(this.contextId));
    }

    /**
     * Builds the exception from the user, this permission and the context only, with no localized
     * message text.
     */
    @NotNull
    public PermissionDeniedException denied(@Nullable String user, @Nullable IContextId contextId)
    {
        return new PermissionDeniedException(user, this, contextId);
    }
}
