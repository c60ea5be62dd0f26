/*
 * Supplies calculated field values for a persisted object when derived fields are requested. It
 * asks the calculated-fields service which field ids apply, based on the object's context,
 * prototype and control-field value, and then fills those ids from the calculated-fields storage.
 * Both setters must be called before any lookup.
 */
package com.cydevia.platform.persistence.internal.calcfields;

import com.cydevia.platform.persistence.ICalculatedFieldsService;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.persistence.IDerivedFieldsContributor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CalculatedFieldsContributor implements IDerivedFieldsContributor
{
    private ICalculatedFieldsStorage storage;
    private ICalculatedFieldsService calcService;
    
    public void setStorage(ICalculatedFieldsStorage storage)
    {
        this.storage = storage;
    }
    
    public void setCalculatedFieldsService(ICalculatedFieldsService calcService)
    {
        this.calcService = calcService;
    }
    
    /**
     * No objects are ever reported for invalidation, whatever was updated.
     */
    public Set getObjectsToInvalidate(Collection updatedObjects)
    {
        return Collections.EMPTY_SET;
    }

    public Map<String, Object> getDerivedFields(IObjectId objectId, IDataObject dao)
    {
        Set<String> fieldIds = getDerivedFieldIds(objectId, dao);
        if (! fieldIds.isEmpty())
        {
            Map<String, Object> fields = new HashMap<String, Object>();
            for (String fieldId: fieldIds)
            {
                // Every applicable id first gets a null entry, so a field with nothing in storage
                // still appears in the map; stored values then overwrite these entries through
                // putAll.
                fields.put(fieldId, null);
            }
            Map<String, Object> calcFields = storage.getCalculatedFields(objectId);
            if (calcFields != null) fields.putAll(calcFields);
            return fields;
        }
        else
        {
            // When no calculated fields apply, the result is null rather than an empty map.
            return null;
        }
    }
    
    public Set<String> getDerivedFieldIds(IObjectId objectId, IDataObject dao)
    {
        String prototype = objectId.getLocalId().getPrototypeName();
        String controlField = calcService.getControlField(prototype);
        // If the prototype has no control field, null is passed as the control value when the
        // field ids are chosen.
        Object controlValue = (controlField != null) ? dao.getValue(controlField) : null;
        return calcService.getCalculatedFieldIds(objectId.getContextId(), prototype, controlValue);
    }

}
