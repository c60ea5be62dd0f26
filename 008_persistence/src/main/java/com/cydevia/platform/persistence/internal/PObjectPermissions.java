/*
 * Answers read, modify and delete checks for one PObject by combining the object's own state with
 * the data service's persistence policy. Unpersisted objects are readable without consulting the
 * policy. Modification first requires a resolvable, current object and no active baseline.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.internal.security.FieldReadDeniedContext;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.model.IPObjectPermissions;
import com.cydevia.platform.persistence.spi.PObject;

import org.jetbrains.annotations.NotNull;

public class PObjectPermissions implements IPObjectPermissions {
    @NotNull
    protected final PObject pObject;

    public PObjectPermissions(@NotNull PObject pObject) {
        this.pObject = pObject;
    }

    protected IPersistencePolicy policy() {
        return pObject.getDataSvc().getPersistencePolicy();
    }

    public boolean read() {
        // A persisted object must also be resolvable and pass canReadInstance.
        return (!pObject.isPersisted()) || !pObject.isUnresolvable() && policy().canReadInstance(pObject);
    }

    /**
     * The object passes if it is new, has no revision, or has the revision DocumentLazyLoadContext
     * is currently loading. Any active baseline revision blocks all modification.
     */
    protected boolean isBasicallyModifiable() {
        return !pObject.isUnresolvable()
                && (!pObject.isPersisted() || pObject.getRevision() == null || pObject.getRevision().equals(DocumentLazyLoadContext.getCurrentDocumentRevision()))
                && pObject.getDataSvc().getCurrentBaselineRevision() == null;
    }

    public boolean modify() {
        return isBasicallyModifiable() && policy().canModifyInstance(pObject);
    }

    public boolean delete() {
        // Consults the policy only, without the resolvability and revision checks used by modify.
        return policy().canDeleteInstance(pObject);
    }

    public boolean readKey(@NotNull String key) {
        return (!pObject.isPersisted()) || !pObject.isUnresolvable() && policy().canReadKey(pObject, key);
    }

    /**
     * With per-field security on, a field the user may not read can't be modified even when
     * canModifyKey allows it.
     */
    public boolean modifyKey(@NotNull String key) {
        return isBasicallyModifiable()
                && (!FieldReadDeniedContext.isPerFieldSecurityEnabled() || policy().canReadKey(pObject, key))
                && policy().canModifyKey(pObject, key);
    }
}
