/*
 * Callbacks for changes to the context tree: created or removed context ids, and a moved context's
 * old and new state.
 */
package com.cydevia.subterra.persistence.context;

import com.cydevia.subterra.base.data.identification.IContextId;

/**
 * Hears contexts come, go and move.
 */
public interface IContextChangesListener
{
    void contextCreated(IContextId id);

    void contextRemoved(IContextId id);

    void contextMoved(IContext oldContext, IContext newContext);
}
