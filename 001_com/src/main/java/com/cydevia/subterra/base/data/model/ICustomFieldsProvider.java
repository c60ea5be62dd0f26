package com.cydevia.subterra.base.data.model;

import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the custom field definitions of prototypes per context and control value.
 */
public interface ICustomFieldsProvider
{
    /**
     * The key whose value selects the custom field definitions of the prototype, or null.
     */
    @Nullable
    String getControlField(@NotNull String prototypeName);

    /**
     * The definition for the control value, else the generic one, else a string-typed
     * placeholder; never null.
     */
    @NotNull
    ICustomField getCustomField(@NotNull String fieldId, @NotNull String prototypeName, @NotNull IContextId contextId,
            @Nullable Object controlValue);

    /**
     * The generic definitions merged with those of every control value.
     */
    @NotNull
    List<ICustomField> getAllCustomFields(@NotNull String prototypeName, @NotNull IContextId contextId);

    boolean isCustomFieldDefined(@NotNull String fieldId, @NotNull String prototypeName, @NotNull IContextId contextId,
            @Nullable Object controlValue);
}
