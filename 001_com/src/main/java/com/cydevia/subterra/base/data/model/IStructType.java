package com.cydevia.subterra.base.data.model;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A structure of named keys, each with its own type, identified by its struct type id.
 */
public interface IStructType extends IType
{
    @NotNull
    String getStructTypeId();

    /**
     * The key names in definition order.
     */
    @NotNull
    Collection<String> getKeyNames();

    boolean hasKey(@NotNull String key);

    @Nullable
    IType getKeyType(@NotNull String key);

    /**
     * Null when the values are stored key by key rather than serialized as a whole.
     */
    @Nullable
    IStructValueSerializer getSerializer();
}
