/*
 * Keeps one parsed ContextPermissionAssignments per context and updates it from ACL configuration
 * callbacks. The constructor registers for context events and for configuration changes of the
 * root context and all its subcontexts. configurationChanged parses the document with the shared
 * ACLParser, while contextCreated, contextRemoved and contextsMoved keep the listener
 * registrations and the known-contexts cache in step with the context tree. Reads and map updates
 * are synchronized on this object, but parsing happens outside the lock.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextListener;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.spi.security.IACLConfigProvider;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

public class AllContextsPermissionAssignments implements IACLConfigProvider.IACLConfigListener, IContextListener {
    @NotNull
    private final Map<IContextId, ContextPermissionAssignments> contextPermissionAssignments = new HashMap<IContextId, ContextPermissionAssignments>();

    @NotNull
    private final ACLParser aclParser;

    @NotNull
    private final IACLConfigProvider aclConfigProvider;

    @NotNull
    private final KnownContextsCache knownCache;

    /**
     * No assignments are parsed here; the map fills only through configurationChanged callbacks.
     */
    public AllContextsPermissionAssignments(@NotNull ACLParser aclParser, @NotNull IACLConfigProvider aclConfigProvider, @NotNull KnownContextsCache knownCache,
            @NotNull IContextService ctxService) {
        this.aclParser = aclParser;
        this.aclConfigProvider = aclConfigProvider;
        this.knownCache = knownCache;

        ctxService.addContextListener(this);
        IContextId rootContextId = ctxService.getRootContextId();
        aclConfigProvider.addACLConfigListener(this, rootContextId);

        List<IContextId> subContexts = ctxService.getAllSubcontextIds(rootContextId);

        for (IContextId contextId : subContexts) {
            aclConfigProvider.addACLConfigListener(this, contextId);
        }
    }

    @Nullable
    public synchronized ContextPermissionAssignments getAssignmentsForContext(@Nullable IContextId contextId) {
        return contextPermissionAssignments.get(contextId);
    }

    /**
     * A null config leaves assignments null, which removes the context's entry.
     */
    private void refreshPermissionAssignmentMap(@NotNull IContextId contextId, @Nullable Document config) {
        ContextPermissionAssignments assignments = null;

        if (config != null) {
            aclParser.parse(config, assignments = new ContextPermissionAssignments());
        }
        addOrRemove(contextId, assignments);

    }

    /**
     * Derived rights are added before the object is put into the map, so readers using
     * getAssignmentsForContext see them.
     */
    private synchronized void addOrRemove(@NotNull IContextId contextId, @Nullable ContextPermissionAssignments assignments) {
        if (assignments != null) {
            assignments.addOldModifyPermission();
            assignments.fixCommentRights(contextId);
            contextPermissionAssignments.put(contextId, assignments);
        } else {
            contextPermissionAssignments.remove(contextId);
        }
    }

    @Override
    public void configurationChanged(@NotNull IContextId contextId, @Nullable Document config) {
        refreshPermissionAssignmentMap(contextId, config);
    }

    /**
     * Only registers for configuration changes; the new context's assignments arrive later through
     * configurationChanged.
     */
    @Override
    public void contextCreated(@NotNull IContextId id) {
        aclConfigProvider.addACLConfigListener(this, id);
        knownCache.refresh();
    }

    @Override
    public void contextRemoved(@NotNull IContextId id) {
        refreshPermissionAssignmentMap(id, null);
        aclConfigProvider.removeACLConfigListener(this, id);
        knownCache.refresh();
    }

    /**
     * Each pair is handled as removal of the old id followed by creation of the new id. The old
     * assignments are dropped, and the new id waits for its own configuration callback.
     */
    @Override
    public void contextsMoved(@NotNull List<IContext[]> contextPairs) {
        for (IContext[] pair : contextPairs) {
            contextRemoved(pair[0].getId());
            contextCreated(pair[1].getId());
        }
    }

    @Override
    public String toString() {
        return contextPermissionAssignments.toString();
    }

}
