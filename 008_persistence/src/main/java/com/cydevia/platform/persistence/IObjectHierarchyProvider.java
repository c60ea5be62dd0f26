package com.cydevia.platform.persistence;

import com.cydevia.subterra.base.data.identification.IObjectId;

import java.util.Set;

/**
 * Provides information about Parent-Child relations between objects on the same structure.
 */
public interface IObjectHierarchyProvider
{
    /**
     * Parent objects of the given object, returned as a set without duplicates.
     */
    Set<IObjectId> getParents(IObjectId objectId);
    
    /**
     * Child objects of the given object, returned as a set without duplicates.
     */
    Set<IObjectId> getChildren(IObjectId objectId);

}
