package com.cydevia.subterra.base.data.model;

/**
 * One item of an {@link IRelationMapping}: a source value mapped to a target value.
 */
public interface IValueMapping
{
}
