/*
 * Sign-action permission with two forms: an object-level one built from a persistent object and a
 * context-level one named Module built from a context id.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.security.IPermission;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignDocumentPermission extends PersistencePermission {

	@NotNull
	public static final String ACTION_NAME = "sign";
	
	@NotNull
	public static final String PERMISSION_NAME = "com.cydevia.persistence.object.Module.sign";
	
	SignDocumentPermission(@NotNull String name) {
		super(name);
	}

    public SignDocumentPermission(@Nullable IContextId contextId) {
		super("Module", null, ACTION_NAME, contextId);
	}
	
	public SignDocumentPermission(@NotNull IPObject pobject) {
		super(pobject, null, ACTION_NAME);
	}

	/**
	 * Only an object-level permission gets a parent, the context-level sign permission for the
	 * inherited contextId; a context-level one adds nothing, which ends the chain.
	 */
	@Override
	protected void fillParentPermissions(@NotNull Collection<IPermission> parentCol) {
		if (this.pobject != null) {
			parentCol.add(new SignDocumentPermission(this.contextId));
		}
	}

}
