/*
 * Keeps a set of context ids known to exist, filled from the context service's root id and all its
 * subcontext ids when the cache is built and on each refresh. Existence checks answer from the set
 * and, on a miss, ask the service for that context, keeping the id if no IllegalArgumentException
 * is thrown. Reads and writes of the set happen under the object's lock, and refresh queries the
 * service before taking it.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.platform.context.IContextService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** Caches ids of contexts known to exist. */
public class KnownContextsCache {

    @NotNull
    private final Set<IContextId> knownContexts = new HashSet<IContextId>();
    @NotNull
    private final IContextService ctxService;

    public KnownContextsCache(@NotNull IContextService ctxService) {
        this.ctxService = ctxService;
        refresh();
    }

    public void refresh() {
        IContextId rootContextId = ctxService.getRootContextId();
        fill(rootContextId, ctxService.getAllSubcontextIds(rootContextId));
    }

    private synchronized void fill(@NotNull IContextId rootContextId, @NotNull Collection<IContextId> subContexts) {
        knownContexts.clear();
        knownContexts.add(rootContextId);
        knownContexts.addAll(subContexts);
    }

    public synchronized boolean contextExists(@NotNull IContextId contextId) {
        // An id whose lookup throws is reported missing but is not cached, so it is looked up
        // again on every later call.
        if (!knownContexts.contains(contextId)) {
            try {
                ctxService.getContextforId(contextId);
                knownContexts.add(contextId);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return true;
    }
}
