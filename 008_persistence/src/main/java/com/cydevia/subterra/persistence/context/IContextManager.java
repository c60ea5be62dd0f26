package com.cydevia.subterra.persistence.context;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.persistence.identification.UnknownContextException;

import java.util.Collection;
import java.util.List;

/**
 * The tree of contexts the engine stores objects in.
 */
public interface IContextManager
{
    /**
     * @return the ids of all contexts, the root first
     */
    Collection getContextIds();

    IContextId getRootContextId();

    IContext getContext(IContextId contextId) throws UnknownContextException;

    /**
     * @return the contexts from the root down to the given one
     */
    List getContextPath(IContextId contextId) throws UnknownContextException;

    /**
     * @return the ids of the direct subcontexts
     */
    List getSubContextIds(IContextId contextId) throws UnknownContextException;

    /**
     * @return the id of the parent, or null for the root
     */
    IContextId getParentContextId(IContextId contextId);

    void addContextChangesListener(IContextChangesListener listener);

    /**
     * Registers the listener for the given contexts only.
     */
    void addContextChangesListener(IContextChangesListener listener, Collection ids);

    void removeContextChangesListener(IContextChangesListener listener);
}
