package com.cydevia.subterra.base.data.model;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The definition of a custom field: id, label, type, default value and the field it depends on.
 */
public interface ICustomField extends Serializable
{
    @NotNull
    String getId();

    /**
     * The label, or null when none is defined.
     */
    @Nullable
    String getName();

    IType getType();

    @Nullable
    Object getDefaultValue();

    /**
     * The id of the field whose value this field depends on, or null.
     */
    @Nullable
    String getDependsOn();
}
