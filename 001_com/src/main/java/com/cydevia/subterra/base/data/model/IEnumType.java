package com.cydevia.subterra.base.data.model;

import org.jetbrains.annotations.NotNull;

/**
 * A value chosen from the enumeration with the given id.
 */
public interface IEnumType extends IType
{
    @NotNull
    String getEnumerationId();
}
