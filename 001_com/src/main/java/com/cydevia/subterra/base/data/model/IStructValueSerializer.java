package com.cydevia.subterra.base.data.model;

/**
 * Marks a struct type whose values are stored serialized as a whole instead of in their own table.
 */
public interface IStructValueSerializer
{
}
