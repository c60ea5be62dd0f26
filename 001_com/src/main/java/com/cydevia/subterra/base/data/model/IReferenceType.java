package com.cydevia.subterra.base.data.model;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to an object of the named prototype.
 */
public interface IReferenceType extends IType
{
    @NotNull
    String getPrototype();
}
