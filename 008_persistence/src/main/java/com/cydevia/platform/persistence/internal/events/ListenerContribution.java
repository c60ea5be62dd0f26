/*
 * Mutable holder for one listener registration: the listener, an optional context, prototype names
 * and a single-node flag. It is filled through setters that convert the context and prototypes
 * from strings.
 */
package com.cydevia.platform.persistence.internal.events;

import com.cydevia.platform.persistence.events.IPersistenceListener;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;

public class ListenerContribution {
	IPersistenceListener listener;
	IContextId contextId;
	String[] prototypes;
	boolean singleNode;

	public IPersistenceListener getListener() {
		return listener;
	}

	public void setListener(IPersistenceListener listener) {
		this.listener = listener;
	}

	public IContextId getContextId() {
		return contextId;
	}

	public void setContextIdStr(String contextIdStr) {
		this.contextId = ContextId.getContextIdFromString(contextIdStr);
	}

	public String[] getPrototypesArray() {
		return prototypes;
	}

	public void setPrototypes(String prototypes) {
		// Splits on commas without trimming, so "a,b" gives ["a","b"] but "a, b" keeps a leading
		// space on "b". A null argument throws NullPointerException.
		this.prototypes = prototypes.split(",");
	}

	public void setSingleNode(boolean singleNode) {
		this.singleNode = singleNode;
	}

	public boolean isSingleNode() {
		return singleNode;
	}

}
