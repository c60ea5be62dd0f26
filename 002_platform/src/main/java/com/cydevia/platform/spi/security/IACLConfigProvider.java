package com.cydevia.platform.spi.security;

import com.cydevia.subterra.base.data.identification.IContextId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

/**
 * Provides a separate location where ACL configuration can be stored.
 */
public interface IACLConfigProvider {
	/**
	 * Adds listener of ACL configuration changes.
	 *
	 * @param listener listener to add
	 * @param contextId context
	 */
	void addACLConfigListener(IACLConfigListener listener, IContextId contextId);

	/**
	 * Removes listener of ACL configuration changes.
	 *
	 * @param listener listener to remove
	 * @param contextId context
	 */
	void removeACLConfigListener(IACLConfigListener listener, IContextId contextId);

	/**
	 * Listener interface for ACL configuration changes in particular context
	 */
	interface IACLConfigListener {
		/**
		 * Called when the ACL configuration of the given context has changed.
		 *
		 * @param contextId context id. Never <code>null</code>
		 * @param config new config. Might be <code>null</code>
		 */
		void configurationChanged(@NotNull IContextId contextId, @Nullable Document config);
	}
}
