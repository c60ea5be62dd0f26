/*
 * Reacts to a modified object given by URI. When it is a ModuleAttachment, the handler finds the
 * module that contains it and searches the object index for WorkItem objects stored under that
 * module's folder. For each such work item found in the cache, it clears both transformed content
 * fields of the description Text. Work items not in the cache are skipped, and an index failure is
 * logged and treated as no work items.
 */
package com.cydevia.platform.persistence.internal.pe;

import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.persistence.internal.cache.IDataObjectCache;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.index.IObjectIndex;
import com.cydevia.subterra.index.ISparseList;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class ModuleAttachmentModificationHandler {
    
    @NotNull
    private final IObjectIndex index;
    @NotNull
    private final IDataObjectCache cache;
    @NotNull
    private final IObjectResolver objectResolver;
    @NotNull
    private final IContextService contextService;

    public ModuleAttachmentModificationHandler(@NotNull IObjectIndex index, @NotNull IDataObjectCache cache, @NotNull IObjectResolver objectResolver,
            @NotNull IContextService contextService) {
        this.index = index;
        this.cache = cache;
        this.objectResolver = objectResolver;
        this.contextService = contextService;
    }

    public void handleModification(@NotNull SubterraURI uri) {
        IObjectId objectId = objectResolver.getObjectIdForSubterraURI(uri);
        if (!isModuleAttachment(objectId)) {
            return;
        }
        // The module is the attachment's container, identified within the attachment's own
        // context.
        IObjectId moduleId = ObjectId.getCrossContextObjectId(objectId.getContextId(), objectId.getLocalId().getContainerId());
        Collection<SubterraURI> workItemURIs = getModuleWorkItemURIs(moduleId);
        for (SubterraURI workItemURI: workItemURIs) {
            IDataObject dao = cache.get(workItemURI);
            if (dao == null) {
                continue;
            }
            Text description = (Text)dao.getValue("description");
            // Only a description that is present is touched; other fields of the cached object
            // stay as they are.
            if (description != null) {
                description.setTransformedContent(null);
                description.setTransformedContent2(null);
            }
        }
    }

    private boolean isModuleAttachment(@NotNull IObjectId objectId) {
        // The prototype name must match exactly, including case.
        return objectId.getLocalId().getPrototypeName().equals("ModuleAttachment");
    }

    @NotNull
    private Collection<SubterraURI> getModuleWorkItemURIs(@NotNull IObjectId moduleId) {
        try {
            // Any exception from the search or from reading its list is logged with the module id,
            // and an empty list is returned.
            ISparseList searchIndex = index.searchIndex("WorkItem", getFolderWorkItemsQuery(moduleId), null);
            return searchIndex.getDataList();
        } catch (Exception e) {
            Logger.getLogger(this).warn("Failed to handle module attachment modification: " + moduleId, e);
            return Collections.emptyList();
        }
    }
    
    @NotNull
    private String getFolderWorkItemsQuery(@NotNull IObjectId moduleId) {
        ILocalId localId = moduleId.getLocalId();
        ILocation moduleLocation = null;
        // Without a container the module location is just its name. Otherwise it is the container
        // name followed by the module name, so container Space and name Doc give Space/Doc.
        if (localId.getContainerId() == null) {
            String name = localId.getObjectName();
            moduleLocation = Location.getLocation(name);
        } else {
            String space = localId.getContainerId().getObjectName();
            String name = localId.getObjectName();
            moduleLocation = Location.getLocation(space).append(name);
        }
        
        IContext context = contextService.getContextforId(moduleId.getContextId());
        ILocation projectLocation = context.getLocation();
        // For a project at /P this gives /P, then the old modules directory, then Space/Doc. The
        // query is a single location.tree clause on its serialized form inside parentheses.
        ILocation absoluteModuleLocation = projectLocation.append(CydeviaProperties.MODULES_DIR_OLD).append(moduleLocation);
        
        String query = "(" + "location.tree" + ":\"" + absoluteModuleLocation.serialize() + "\")";
        
        // Also search the new modules directory when it differs from the old one.
        if (!CydeviaProperties.MODULES_DIR_NEW.equals(CydeviaProperties.MODULES_DIR_OLD)) {
            absoluteModuleLocation = projectLocation.append(CydeviaProperties.MODULES_DIR_NEW).append(moduleLocation);
            // When the new directory differs, both tree clauses are joined by OR inside an outer
            // pair of parentheses, so work items under either folder match.
            query = "(" + query + 
                    " OR (" + "location.tree" + ":\"" + absoluteModuleLocation.serialize() + "\")" + ")";
        }
        
        return query;
    }
}
