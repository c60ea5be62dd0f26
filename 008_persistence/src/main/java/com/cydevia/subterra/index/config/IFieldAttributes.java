package com.cydevia.subterra.index.config;

import org.jetbrains.annotations.Nullable;

/**
 * How one field of an index is filled.
 */
public interface IFieldAttributes
{
    /**
     * @return the key of the object the field is computed from, or null for the field's own name
     */
    @Nullable
    String getFeatureName();

    /**
     * @return the function that computes the field, or null to index the value itself
     */
    @Nullable
    IIndexingFunction getIndexingFunction();
}
