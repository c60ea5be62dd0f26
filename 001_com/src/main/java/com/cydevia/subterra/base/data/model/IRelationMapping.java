package com.cydevia.subterra.base.data.model;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps the values of a source type onto the values allowed in a dependent field of the target
 * type.
 */
public interface IRelationMapping
{
    @NotNull
    IType getFrom();

    @NotNull
    IType getTo();

    @NotNull
    Collection<IValueMapping> getValueMappings();

    /**
     * The target values mapped from the given source value.
     */
    @NotNull
    Collection<?> getFilteredValues(@Nullable Object value);
}
