package com.cydevia.alm.tracker.internal;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the work items of a module from its data object. A module keeps its content as a tree of
 * nodes under the key "rootNode": each node is a structure whose "workItem" refers to a work item
 * ("external" true when the item lives outside the module) and whose "children" list holds the
 * nodes below it.
 */
public class ModuleWorkItemUtils
{
    public static final String KEY_ROOT_NODE = "rootNode";
    public static final String NODE_WORK_ITEM = "workItem";
    public static final String NODE_EXTERNAL = "external";
    public static final String NODE_CHILDREN = "children";

    /**
     * @return the work items of the module's tree, depth first in document order (an item placed
     *         twice comes twice)
     */
    @NotNull
    public List<ModuleWorkItem> getWorkItems(@NotNull IDataObject moduleDao)
    {
        List<ModuleWorkItem> result = new ArrayList<>();
        collect(moduleDao.getValue(KEY_ROOT_NODE), result);
        return result;
    }

    /**
     * @return the revision of the module version: the one its URI carries, else its "revision"
     *         value, else 0
     */
    public long getModuleRevision(@NotNull IDataObject moduleDao)
    {
        long revision = moduleDao.getId() != null ? getModuleRevision(moduleDao.getId()) : 0;
        if (revision == 0)
        {
            revision = toRevision(moduleDao.getValue("revision"));
        }
        return revision;
    }

    /**
     * @return the revision the module URI carries, 0 when it has none
     */
    public long getModuleRevision(@NotNull SubterraURI moduleUri)
    {
        String part = moduleUri.getServiceSpecificPart();
        String id = part.substring(part.indexOf(':') + 1);
        return toRevision(ObjectId.getObjectIdFromString(id).getLocalId().getRevision());
    }

    private static long toRevision(@Nullable Object revision)
    {
        if (revision == null)
        {
            return 0;
        }
        try
        {
            return Long.parseLong(revision.toString());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private void collect(@Nullable Object node, @NotNull List<ModuleWorkItem> result)
    {
        if (node instanceof List)
        {
            for (Object child : (List<?>) node)
            {
                collect(child, result);
            }
        }
        else if (node instanceof Map)
        {
            Map<?, ?> struct = (Map<?, ?>) node;
            Object workItem = struct.get(NODE_WORK_ITEM);
            if (workItem instanceof SubterraURI)
            {
                result.add(new ModuleWorkItem((SubterraURI) workItem, Boolean.TRUE.equals(struct.get(NODE_EXTERNAL))));
            }
            collect(struct.get(NODE_CHILDREN), result);
        }
    }
}
