package com.cydevia.platform.persistence;

import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Set;

/**
 *  Extension of {@link IDataService} allowing to do a calculation
 *  of a field with respect to relations between objects.
 */
public interface ICalculatedFieldsService
{
    /**
     * This service has to be called each time backend install, restore or some other maintenance is
     * performed. This method should imitate behavior as if Cydevia is starting. This is also called
     * by platform each time cydevia is starting.
     */
    public void startup();
    
    /**
     * Recalculate all fields on all objects
     * @param parentContext - context in which the job should be run.
     * @return launched job
     * @throws GenericJobException when something happens with scheduling the job.
     */
    public IJob recalculate(IContextId parentContext) throws GenericJobException;
    
    /**
     * Recalculate all values of the field identified by fieldId on all objects
     * @param fieldId - prototype field identifier.
     * @param contextId - the context in which the job should be run.
     * @return launched job
     * @throws GenericJobException when something happens with scheduling the job.
     */
    public IJob recalculate(IContextId contextId, String fieldId) throws GenericJobException;
    
    /**
     * This method will give you set of prototype fields identification which are
     * going to be recalculated for the given platform object.
     * @param object - platform object that is going to recalculate.
     * @return set of prototype fields identification.
     */
    public Set<String> getCalculatedFieldIds(IPObject object);

    /**
     * Gives you identification of prototype field which control recalculation of
     * given prototype field.
     * @param fieldId
     * @return identification of the control prototype field.
     */
    public String getControlField(String fieldId);
    
    /**
     * This method will give you set of filed identification which are going to be recalculated
     * on any object identified by <code>typeId</code> when any object referenced
     * in <code>value</code> is changed.
     * @param contextId context in which the type is defined.
     * @param typeId identification of searching of fields.
     * @param value this value identify any of the related object.
     * @return set of field identification.
     */
    public Set<String> getCalculatedFieldIds(IContextId contextId, String typeId, Object value);
}
