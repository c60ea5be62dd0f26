/*
 * Represents a value type by type name and optional subtype. equals, hashCode and toString all use
 * both parts, and a null subtype matches only a null subtype.
 */
package com.cydevia.subterra.base.data.model.internal;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Primitive type compared by type name and subtype.
 */
public final class PrimitiveType implements IPrimitiveType
{
    private static final long serialVersionUID = 1L;

    @NotNull
    private final String typeName;

    @Nullable
    private final String subtype;

    public PrimitiveType(@NotNull String typeName)
    {
        this(typeName, null);
    }

    public PrimitiveType(@NotNull String typeName, @Nullable String subtype)
    {
        this.typeName = typeName;
        this.subtype = subtype;
    }

    @Override
    @NotNull
    public String getTypeName()
    {
        return typeName;
    }

    @Override
    @Nullable
    public String getSubtype()
    {
        return subtype;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof PrimitiveType))
        {
            return false;
        }
        PrimitiveType other = (PrimitiveType) obj;
        return typeName.equals(other.typeName) && ObjectUtils.equalsWithNull(subtype, other.subtype);
    }

    @Override
    public int hashCode()
    {
        // Combines the two hashes over the same fields that equals compares. A null subtype adds
        // 0, so a type with no subtype hashes to 31 times its name's hash.
        return 31 * typeName.hashCode() + (subtype == null ? 0 : subtype.hashCode());
    }

    @Override
    public String toString()
    {
        return "PrimitiveType[" + typeName + (subtype == null ? "" : "/" + subtype) + "]";
    }

    private Object readResolve()
    {
        // Resolves a deserialized copy to the instance the factory keeps under "typeName/subtype",
        // or under the name alone when there is no subtype.
        return TypeFactory.getInstance().getPrimitiveType(typeName, subtype);
    }
}
