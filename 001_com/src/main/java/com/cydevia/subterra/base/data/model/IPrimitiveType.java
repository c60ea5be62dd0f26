package com.cydevia.subterra.base.data.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value type named by its Java class name (or any other plain type name), with an optional
 * subtype such as "html" or "plain" for text.
 */
public interface IPrimitiveType extends IType
{
    @NotNull
    String getTypeName();

    @Nullable
    String getSubtype();
}
