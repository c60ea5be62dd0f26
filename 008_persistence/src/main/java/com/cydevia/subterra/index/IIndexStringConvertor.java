package com.cydevia.subterra.index;

import com.cydevia.subterra.base.data.model.IType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns field values into the strings the index stores and queries compare with.
 */
public interface IIndexStringConvertor
{
    /**
     * @param type the type of the field, or null when unknown
     * @return the index strings of the value (a list gives one per item); none for null
     */
    @NotNull
    String[] toIndexStrings(@Nullable Object value, @Nullable IType type);
}
