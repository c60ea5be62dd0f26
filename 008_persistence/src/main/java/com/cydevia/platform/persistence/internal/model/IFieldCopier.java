package com.cydevia.platform.persistence.internal.model;

import com.cydevia.platform.persistence.model.IPObject;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Copies the fields of one object to another of the same prototype: set the keys to include or
 * exclude and whether custom fields are copied, then call {@link #to(IPObject)}.
 */
public interface IFieldCopier<T extends IPObject>
{
    /**
     * Outcome of a copy.
     */
    interface IResult
    {
        /**
         * @return ids of the copied custom fields whose type differs in the target and were converted
         */
        @NotNull
        Set<String> convertedCopiedCustomFields();
    }

    /**
     * @param includeKeys keys to copy; null copies all keys
     */
    @NotNull
    IFieldCopier<T> includeKeys(@Nullable Set<String> includeKeys);

    /**
     * @param excludeKeys keys not to copy; may be null
     */
    @NotNull
    IFieldCopier<T> excludeKeys(@Nullable Set<String> excludeKeys);

    @NotNull
    IFieldCopier<T> includeAllCustomFields(boolean includeAllCustomFields);

    /**
     * Copies the fields to dest.
     */
    @NotNull
    IResult to(@NotNull T dest);
}
