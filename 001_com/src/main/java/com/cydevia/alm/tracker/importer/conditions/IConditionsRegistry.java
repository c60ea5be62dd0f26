package com.cydevia.alm.tracker.importer.conditions;

import java.util.List;

/**
 * Conditions registry.
 */
public interface IConditionsRegistry {

    /**
     * Condition descriptors.
     */
    List<ITextConditionDescriptor> getTextConditionDescriptors();

    /**
     * Gets the condition with the given id.
     * @param id id condition id
     * @return condition with the given id or null
     */
    ITextCondition getTextCondition(String id);

}
