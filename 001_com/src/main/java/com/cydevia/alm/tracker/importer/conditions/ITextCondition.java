package com.cydevia.alm.tracker.importer.conditions;

import com.cydevia.core.util.types.Text;

/**
 * A condition for text field of work item.
 */
public interface ITextCondition {

    /**
     * Gets value of condition.
     * @param text text
     * @param argument optional argument for condition
     * @return true if condition is satisfied for the given text
     */
    boolean isSatisfied(Text text, String argument);

}
