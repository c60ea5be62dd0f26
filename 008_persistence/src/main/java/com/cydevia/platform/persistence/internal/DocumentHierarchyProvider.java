package com.cydevia.platform.persistence.internal;

import com.cydevia.alm.tracker.internal.ModuleWorkItemUtils;
import com.cydevia.platform.persistence.IObjectHierarchyProvider;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parents and children of work items in the structure of their document: the work item of a node of the
 * document's tree ("rootNode" of the module the work item's "module" names) is the parent of the work items of the
 * nodes below it. An id with a revision is looked up in the versions of that revision; the ids given are those of
 * the current objects.
 */
public class DocumentHierarchyProvider implements IObjectHierarchyProvider
{
    private IObjectAccessor accessor;
    private IObjectResolver resolver;

    public void setObjectAccessor(IObjectAccessor accessor)
    {
        this.accessor = accessor;
    }

    public void setObjectResolver(IObjectResolver resolver)
    {
        this.resolver = resolver;
    }

    @Override
    public Set<IObjectId> getParents(IObjectId objectId)
    {
        Set<IObjectId> parents = new LinkedHashSet<>();
        Object tree = getTree(objectId);
        if (tree != null)
        {
            collect(tree, null, removeRevision(objectId), parents, true);
        }
        return parents;
    }

    @Override
    public Set<IObjectId> getChildren(IObjectId objectId)
    {
        Set<IObjectId> children = new LinkedHashSet<>();
        Object tree = getTree(objectId);
        if (tree != null)
        {
            collect(tree, null, removeRevision(objectId), children, false);
        }
        return children;
    }

    /**
     * @return the tree of the document the work item is in, as of the id's revision; null when it is in none
     */
    @Nullable
    private Object getTree(@NotNull IObjectId objectId)
    {
        IDataObject item = accessor.getObject(resolver.getSubterraURIForObjectId(objectId));
        Object module = item != null ? item.getValue("module") : null;
        if (!(module instanceof SubterraURI))
        {
            return null;
        }
        IObjectId moduleId = resolver.getObjectIdForSubterraURI((SubterraURI) module);
        String revision = objectId.getLocalId().getRevision();
        moduleId = moduleId.setLocalId(revision != null ? moduleId.getLocalId().setRevision(revision) : moduleId.getLocalId().removeRevision());
        IDataObject document = accessor.getObject(resolver.getSubterraURIForObjectId(moduleId));
        return document != null ? document.getValue(ModuleWorkItemUtils.KEY_ROOT_NODE) : null;
    }

    /**
     * Walks the nodes below the given parent work item: adds the parent of the node of the work item, or the work
     * items of the nodes right below it.
     */
    private void collect(@Nullable Object node, @Nullable IObjectId parent, @NotNull IObjectId workItem, @NotNull Set<IObjectId> result,
            boolean parents)
    {
        if (node instanceof List)
        {
            for (Object child : (List<?>) node)
            {
                collect(child, parent, workItem, result, parents);
            }
            return;
        }
        if (!(node instanceof Map))
        {
            return;
        }
        Map<?, ?> struct = (Map<?, ?>) node;
        Object uri = struct.get(ModuleWorkItemUtils.NODE_WORK_ITEM);
        IObjectId id = uri instanceof SubterraURI ? removeRevision(resolver.getObjectIdForSubterraURI((SubterraURI) uri)) : null;
        if (workItem.equals(id))
        {
            if (parents && parent != null)
            {
                result.add(parent);
            }
            if (!parents)
            {
                for (Object child : children(struct))
                {
                    Object childUri = child instanceof Map ? ((Map<?, ?>) child).get(ModuleWorkItemUtils.NODE_WORK_ITEM) : null;
                    if (childUri instanceof SubterraURI)
                    {
                        result.add(removeRevision(resolver.getObjectIdForSubterraURI((SubterraURI) childUri)));
                    }
                }
            }
        }
        collect(struct.get(ModuleWorkItemUtils.NODE_CHILDREN), id != null ? id : parent, workItem, result, parents);
    }

    @NotNull
    private static List<?> children(@NotNull Map<?, ?> node)
    {
        Object children = node.get(ModuleWorkItemUtils.NODE_CHILDREN);
        return children instanceof List ? (List<?>) children : Collections.emptyList();
    }

    @NotNull
    private static IObjectId removeRevision(@NotNull IObjectId id)
    {
        return id.getLocalId().getRevision() == null ? id : id.setLocalId(id.getLocalId().removeRevision());
    }
}
