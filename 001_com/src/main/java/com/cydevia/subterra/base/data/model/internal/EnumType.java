/*
 * Represents an enumeration type by its enumeration id alone; equals and hashCode use only that
 * id.
 */
package com.cydevia.subterra.base.data.model.internal;

import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Enumeration type compared by enumeration id.
 */
public final class EnumType implements IEnumType
{
    private static final long serialVersionUID = 1L;

    @NotNull
    private final String enumerationId;

    public EnumType(@NotNull String enumerationId)
    {
        this.enumerationId = enumerationId;
    }

    @Override
    @NotNull
    public String getEnumerationId()
    {
        return enumerationId;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Returns false for null, since instanceof does.
        return obj instanceof EnumType && enumerationId.equals(((EnumType) obj).enumerationId);
    }

    @Override
    public int hashCode()
    {
        return enumerationId.hashCode();
    }

    @Override
    public String toString()
    {
        return "EnumType[" + enumerationId + "]";
    }

    private Object readResolve()
    {
        // On deserialization returns the factory's instance for this id, so a type read back is
        // the same object that TypeFactory hands out.
        return TypeFactory.getInstance().getEnumType(enumerationId);
    }
}
