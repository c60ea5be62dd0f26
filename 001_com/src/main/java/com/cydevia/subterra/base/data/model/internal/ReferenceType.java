/*
 * Represents a reference to objects of one prototype, identified and compared by the prototype
 * name alone.
 */
package com.cydevia.subterra.base.data.model.internal;

import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Reference type compared by the name of the referenced prototype.
 */
public final class ReferenceType implements IReferenceType
{
    private static final long serialVersionUID = 1L;

    @NotNull
    private final String prototype;

    public ReferenceType(@NotNull String prototype)
    {
        this.prototype = prototype;
    }

    @Override
    @NotNull
    public String getPrototype()
    {
        return prototype;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof ReferenceType && prototype.equals(((ReferenceType) obj).prototype);
    }

    @Override
    public int hashCode()
    {
        return prototype.hashCode();
    }

    @Override
    public String toString()
    {
        return "ReferenceType[" + prototype + "]";
    }

    private Object readResolve()
    {
        // On deserialization the factory's instance for this prototype name replaces the copy read
        // in, and the name is registered first if it is missing. A type read back is then the same
        // object that TypeFactory returns for that name.
        return TypeFactory.getInstance().getReferenceType(prototype);
    }
}
