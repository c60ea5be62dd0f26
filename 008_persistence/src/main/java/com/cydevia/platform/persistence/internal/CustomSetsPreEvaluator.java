/*
 * Supplies the platform-side hooks for the batch custom set evaluation in
 * CustomSetsPreEvaluatorBase. Custom set names come from the last permission resolver's
 * assignments for the context, searches run through the data service, and both search results and
 * object URIs use revision-free object ids so they can be compared. Membership results are written
 * back into each PObject.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.security.ContextPermissionAssignments;
import com.cydevia.platform.internal.security.PermissionResolver;
import com.cydevia.platform.internal.security.SecurityService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One-off pre-evaluation of custom set memberships.
 */
public class CustomSetsPreEvaluator extends CustomSetsPreEvaluatorBase {
    
    @NotNull
    private final IDataService dataService;
    
    /**
     * The data service is looked up once from the platform at construction and reused for every
     * search and URI.
     */
    public CustomSetsPreEvaluator(@NotNull Iterable<IPObject> instances) {
        super(instances);
        dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
    }

    @Override
    protected void setIsIn(@NotNull IPObject instance, @NotNull String customSet, boolean isIn) {
        ((PObject) instance).setInCustomSet(customSet, isIn);
    }
    
    /**
     * Returns null when no permission resolver has been recorded or it has no assignments for the
     * context; the base class then evaluates nothing for that group.
     */
    @Override
    @Nullable
    protected LinkedHashSet<String> customSetsFor(@NotNull String prototype, @NotNull IContextId context) {
        PermissionResolver permissionResolver = SecurityService.getLastPermissionResolver();
        if (permissionResolver == null) {
            return null;
        }
        ContextPermissionAssignments assignments = permissionResolver.getPermissionsForContext(context); 
        return assignments != null ? assignments.getDefinedCustomSets(prototype) : null;
    }
    
    /**
     * Search hits are reduced to revision-free ids so they match what the base class compares
     * against.
     */
    @Override
    @NotNull
    protected Set<IObjectId> search(@NotNull String prototype, @NotNull String query) {
        Set<IObjectId> foundIds = new HashSet<IObjectId>();
        
        @SuppressWarnings("unchecked") Iterable<PObject> found = (Iterable<PObject>) dataService.searchInstances(prototype, query, null);
        for (PObject f : found) {
            foundIds.add(objectIdWithoutRevision(f));
        }
        return foundIds;
    }
    
    /**
     * The URI of the revision-free id, so the query addresses the object rather than one revision.
     */
    @Override
    @NotNull
    protected String uri(@NotNull IPObject instance) {
        return dataService.getSubterraURIForObjectId(objectIdWithoutRevision(instance)).toString();
    }
    
}
