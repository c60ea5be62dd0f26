package com.cydevia.subterra.persistence;

import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Gives fields of objects that are derived from other objects (e.g. calculated fields) and the
 * objects whose derived fields a change makes stale.
 */
public interface IDerivedFieldsContributor
{
    /**
     * @param updatedObjects URIs of changed objects
     * @return URIs of the objects whose derived fields depend on them
     */
    Set getObjectsToInvalidate(Collection updatedObjects);

    /**
     * @return the derived field values of the object by field id
     */
    Map<String, Object> getDerivedFields(IObjectId objectId, IDataObject dao);

    /**
     * @return the ids of the derived fields the object has
     */
    Set<String> getDerivedFieldIds(IObjectId objectId, IDataObject dao);
}
