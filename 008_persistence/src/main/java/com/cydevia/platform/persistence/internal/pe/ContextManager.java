/*
 * Adapts a platform context service to the persistence IContextManager interface. Id and ancestry
 * queries pass straight through, while context objects are rebuilt as persistence Context values
 * that carry the id, the location and a URI from the optional object mapper. Listeners are wrapped
 * in ListenerTranslator, whose equality follows the wrapped listener, so a fresh wrapper built for
 * removal matches the one built when adding. setContextService must run before any query, since
 * every query reads contextService.
 */
package com.cydevia.platform.persistence.internal.pe;

import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextListener;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.persistence.spi.context.IContextObjectMapper;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.persistence.context.IContextChangesListener;
import com.cydevia.subterra.persistence.context.IContextManager;
import com.cydevia.subterra.persistence.context.impl.Context;
import com.cydevia.subterra.persistence.identification.UnknownContextException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Project Context manager.
 */
public class ContextManager implements IContextManager {

    private IContextService contextService;
    private IContextObjectMapper contextObjectMapper;

    /**
     * Takes the first mapper of the list, if there is one.
     * 
     * @param mapper context object mapper.
     */
    public void setContextObjectMapper(List mapper) {
        // Only the first mapper in the list is kept. An empty list leaves the current mapper,
        // possibly null, untouched, and with no mapper converted contexts get a null URI.
        Iterator iterator = mapper.iterator();
        if (iterator.hasNext()) {
            contextObjectMapper = (IContextObjectMapper)iterator.next();
        }
    }
    
    public void setContextService(IContextService contextService) {
        this.contextService = contextService;
    }

    public Collection getContextIds() {
        IContextId rootId = contextService.getRootContextId();
        List subRootIds = contextService.getAllSubcontextIds(rootId);
        
        // The root id comes first, followed by every subcontext id the service returns; the
        // capacity of size plus one leaves room for the root. The caller gets a view that cannot
        // be modified.
        List ret = new ArrayList(subRootIds.size() + 1);
        ret.add(rootId);
        ret.addAll(subRootIds);
            
        return Collections.unmodifiableCollection(ret);
    }

    public List getContextPath(IContextId contextId) throws UnknownContextException {
        List platformCtxPath = contextService.getContextPath(contextId);
        List ctxPath = new ArrayList(platformCtxPath.size());
        
        // The service's path order is kept, and each platform context is converted one by one.
        Iterator iter = platformCtxPath.iterator();
        while (iter.hasNext()) {
            IContext ctx = (IContext) iter.next();
            ctxPath.add(convertContextFromPlatform(ctx));
        }
        
        return Collections.unmodifiableList(ctxPath);
    }

    private com.cydevia.subterra.persistence.context.IContext convertContextFromPlatform(IContext ctx) {
        SubterraURI ctxUri = null;
        // Without a mapper the Context is built with a null URI instead of failing.
        if (contextObjectMapper != null) {
            ctxUri = contextObjectMapper.getContextObjectURI(ctx.getId());
        }
        return new Context(ctx.getId(), ctxUri, ctx.getLocation());
    }

    public com.cydevia.subterra.persistence.context.IContext getContext(IContextId contextId)
            throws UnknownContextException {
        IContext ctx = contextService.getContextforId(contextId);
        return convertContextFromPlatform(ctx);
    }

    public List getSubContextIds(IContextId contextId) throws UnknownContextException {
        return contextService.getDirectSubcontextIds(contextId);
    }
    
    
    public void addContextChangesListener(IContextChangesListener listener) {
        contextService.addContextListener(new ListenerTranslator(listener));
    }

    /**
     * The same wrapper instance is registered once per id; an empty collection registers nothing.
     */
    public void addContextChangesListener(IContextChangesListener listener, Collection ids) {
        ListenerTranslator lt = new ListenerTranslator(listener);
        Iterator iter = ids.iterator();
        while (iter.hasNext()) {
            IContextId id = (IContextId)iter.next();
            contextService.addContextListener(lt, id);
        }
    }

    public void removeContextChangesListener(IContextChangesListener listener) {
        // A new wrapper is passed here. It equals any wrapper made earlier for the same listener
        // because equals and hashCode delegate to the wrapped listener.
        contextService.removeContextListener(new ListenerTranslator(listener));
    }

    /**
     * Non-static inner class so that it can call convertContextFromPlatform, which reads the
     * manager's mapper at the time each event arrives.
     */
    private final class ListenerTranslator implements IContextListener {
        
        private final IContextChangesListener listener;
        
        public ListenerTranslator(IContextChangesListener listener) {
            this.listener = listener;
        }

        public void contextCreated(@NotNull IContextId id) {
            listener.contextCreated(id);
        }

        public void contextsMoved(@NotNull List contextPairs) {
            Iterator iter = contextPairs.iterator();
            while (iter.hasNext()) {
                // Each list element is a two-element IContext array; both entries are converted
                // and passed to contextMoved in array order.
                IContext[] pair = (IContext[])iter.next();
                listener.contextMoved(convertContextFromPlatform(pair[0]), convertContextFromPlatform(pair[1]));
            }
        }

        public void contextRemoved(@NotNull IContextId id) {
            listener.contextRemoved(id);
        }

        public boolean equals(Object obj) {
            if (obj instanceof ListenerTranslator) {
                ListenerTranslator other = (ListenerTranslator)obj;
                return listener.equals(other.listener);
            } else {
                return false;
            }
        }

        public int hashCode() {
            return listener.hashCode();
        }

    }
    

    @Override
    public IContextId getParentContextId(IContextId contextId) {
        // A null id is rejected here, before it reaches the service.
        if (contextId == null) {
            throw new IllegalArgumentException("contextId is null");
        }
        return contextService.getParentContextId(contextId);
    }

    public IContextId getRootContextId() {
        return contextService.getRootContextId();
    }

}
