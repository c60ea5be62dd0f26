/*
 * Describes a listener to register: subclasses create the listener, and the constructor supplies
 * the context id and single-node flag. The no-argument constructor gives a null context and
 * single-node true.
 */
package com.cydevia.platform.persistence.internal.guice;

import com.cydevia.platform.persistence.events.IPersistenceListener;
import com.cydevia.subterra.base.data.identification.IContextId;

public abstract class ListenerContribution {
	
    private final IContextId contextId;
    private final boolean singleNode;

    public ListenerContribution() {
        this(null, true);
    }

    public ListenerContribution(IContextId contextId, boolean singleNode) {
        this.contextId = contextId;
        this.singleNode = singleNode;
    }

    public abstract IPersistenceListener createListener();

    public IContextId getContextId() {
        return this.contextId;
    }
    
    /**
     * Returns null unless a subclass overrides it.
     */
    public String[] getPrototypes() {
    	return null;
    }
    
    public boolean isSingleNode() {
    	return this.singleNode;
    }

}
