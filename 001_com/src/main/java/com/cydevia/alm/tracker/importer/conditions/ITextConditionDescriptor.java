/*
 * Describes a text condition for display, with names and tooltips for both its normal and negated
 * forms.
 */
package com.cydevia.alm.tracker.importer.conditions;

/**
 * Text condition descriptor.
 */
public interface ITextConditionDescriptor {

    String getId();

    String getName();

    String getTooltip();

    String getNegativeName();

    String getNegativeTooltip();

    boolean hasArgument();

}
