package com.cydevia.subterra.base.data.object;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.io.Serializable;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The raw data of an object: its URI, its prototype's URI, the values of prototype keys, the
 * values of custom fields, and custom field values kept together with the definition they were
 * written under when that definition does not fit the current one ("incompatible" values).
 */
public interface IDataObject extends Serializable
{
    /**
     * Null for an object not stored yet.
     */
    @Nullable
    SubterraURI getId();

    @Nullable
    SubterraURI getPrototype();

    @Nullable
    Object getValue(@NotNull String key);

    void setValue(@NotNull String key, @Nullable Object value);

    /**
     * The keys that have a value (which may be null).
     */
    @NotNull
    Set<String> getKeySet();

    @Nullable
    Object getCustomValue(@NotNull String key);

    /**
     * Sets a compatible value; the key leaves the incompatible values.
     */
    void setCustomValue(@NotNull String key, @Nullable Object value);

    /**
     * Keeps the value as incompatible together with the field definition it belongs to; the key
     * leaves the compatible values.
     */
    void setCustomValue(@NotNull String key, @Nullable Object value, @NotNull ICustomField field);

    @NotNull
    Set<String> getCustomKeySet();

    @Nullable
    Object getIncompatibleCustomValue(@NotNull String key);

    @Nullable
    ICustomField getIncompatibleCustomField(@NotNull String key);

    @NotNull
    Set<String> getIncompatibleCustomKeySet();
}
