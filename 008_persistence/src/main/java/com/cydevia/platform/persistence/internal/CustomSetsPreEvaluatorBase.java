/*
 * Decides custom set membership for a batch of objects with one search per custom set instead of
 * one check per object. The constructor groups persisted objects by prototype and context; run
 * then queries each group for each custom set, marks every object in or out, and drops objects
 * already found. Subclasses provide the set names, the search, the object URIs and how membership
 * is stored.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One-off pre-evaluation of custom set memberships.
 */
public abstract class CustomSetsPreEvaluatorBase {
    
    /**
     * Prototype name to context id to the objects of that group, filled only by the constructor.
     */
    @NotNull
    private final Map<String, Map<IContextId, List<IPObject>>> map = new HashMap<String, Map<IContextId, List<IPObject>>>();

    /**
     * Non-persisted objects are skipped and not counted; collection stops after the twentieth
     * persisted object, so later objects are left unevaluated.
     */
    public CustomSetsPreEvaluatorBase(@NotNull Iterable<IPObject> instances) {
        int count = 0;
        for (IPObject instance: instances) {
            if (!instance.isPersisted()) {
                continue;
            }
            String prototype = instance.getPrototype().getName();
            Map<IContextId, List<IPObject>> mapForPrototype = map.get(prototype);
            if (mapForPrototype == null) {
                mapForPrototype = new HashMap<IContextId, List<IPObject>>();
                map.put(prototype, mapForPrototype);
            }
            IContextId contextId = instance.getContextId();
            List<IPObject> list = mapForPrototype.get(contextId);
            if (list == null) {
                list = new ArrayList<IPObject>(20);
                mapForPrototype.put(contextId, list);
            }
            list.add(instance);
            if (++count >= 20) {
                break;
            }
        }
    }
    
    public final void run() {
        for (Map.Entry<String, Map<IContextId, List<IPObject>>> prototypeEntry: map.entrySet()) {
            for (Map.Entry<IContextId, List<IPObject>> entry: prototypeEntry.getValue().entrySet()) {
                run(prototypeEntry.getKey(), entry.getKey(), entry.getValue());
            }
        }
    }
    
    /**
     * Groups of zero or one object are not evaluated. For each set, objects found in it are marked
     * in and removed, so later sets only test the rest; once one or no object remains, evaluation
     * stops.
     */
    private void run(@NotNull String prototype, @NotNull IContextId context, @NotNull List<IPObject> instances) {
        if (instances.size() <= 1) {
            return;
        }
        LinkedHashSet<String> customSets = customSetsFor(prototype, context);
        if (customSets == null) {
            return;
        }
        for (String customSet: customSets) {
            Set<IObjectId> foundIds = search(prototype, createQuery(instances, customSet));
            for (Iterator<IPObject> iterator = instances.iterator(); iterator.hasNext();) {
                IPObject instance = iterator.next();
                // Compared by revision-free id, matching the ids that search returns.
                boolean isIn = foundIds.contains(objectIdWithoutRevision(instance)); 
                setIsIn(instance, customSet, isIn);
                if (isIn) {
                    iterator.remove();
                }
            }
            if (instances.size() <= 1) {
                return;
            }
        }
    }
    
    protected void setIsIn(@NotNull IPObject instance, @NotNull String customSet, boolean isIn) {
        ((PObject) instance).setInCustomSet(customSet, isIn);
    }
    
    @Nullable
    protected abstract LinkedHashSet<String> customSetsFor(@NotNull String prototype, @NotNull IContextId context);
    
    @NotNull
    protected abstract String uri(@NotNull IPObject instance);
    
    @NotNull
    protected abstract Set<IObjectId> search(@NotNull String prototype, @NotNull String query);
    
    /**
     * Example: URIs u1 and u2 with set text "status:open" give SUBTERRA_URI:("u1" "u2" ) AND
     * (status:open); the set text is inserted as query syntax unchanged.
     */
    @NotNull
    private String createQuery(@NotNull List<IPObject> instances, @NotNull String customSet) {
        StringBuilder builder = new StringBuilder();
        builder.append("SUBTERRA_URI").append(":(");  //$NON-NLS-1$
        for (IPObject instance: instances) {
            builder.append('"').append(uri(instance)).append("\" "); //$NON-NLS-1$
        }
        builder.append(") AND (").append(customSet).append(')'); //$NON-NLS-1$
        return builder.toString();
    }
    
    /**
     * Returns the id produced by setLocalId with the revision removed from the local id, so ids of
     * different revisions of one object compare equal.
     */
    @NotNull
    protected final IObjectId objectIdWithoutRevision(@NotNull IPObject instance) {
        IObjectId objectId = instance.getObjectId();
        return objectId.setLocalId(objectId.getLocalId().removeRevision());
    }
    
}
