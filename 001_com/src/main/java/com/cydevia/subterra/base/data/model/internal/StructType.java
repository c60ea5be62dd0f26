package com.cydevia.subterra.base.data.model.internal;

import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IStructValueSerializer;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Struct type compared by its struct type id alone. It keeps the given key map itself, so a
 * creator may fill the map after creating the type (needed for types that contain themselves).
 */
public final class StructType implements IStructType
{
    private static final long serialVersionUID = 1L;

    @NotNull
    private final String structTypeId;

    @NotNull
    private final Map<String, IType> keys;

    @Nullable
    private final transient IStructValueSerializer serializer;

    public StructType(@NotNull String structTypeId, @NotNull Map<String, IType> keys, @Nullable IStructValueSerializer serializer)
    {
        this.structTypeId = structTypeId;
        this.keys = keys;
        this.serializer = serializer;
    }

    @Override
    @NotNull
    public String getStructTypeId()
    {
        return structTypeId;
    }

    @Override
    @NotNull
    public Collection<String> getKeyNames()
    {
        return Collections.unmodifiableCollection(keys.keySet());
    }

    @Override
    public boolean hasKey(@NotNull String key)
    {
        return keys.containsKey(key);
    }

    @Override
    @Nullable
    public IType getKeyType(@NotNull String key)
    {
        return keys.get(key);
    }

    @Override
    @Nullable
    public IStructValueSerializer getSerializer()
    {
        return serializer;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof StructType && structTypeId.equals(((StructType) obj).structTypeId);
    }

    @Override
    public int hashCode()
    {
        return structTypeId.hashCode();
    }

    @Override
    public String toString()
    {
        return "StructType[" + structTypeId + "]";
    }

    /**
     * The serializer is not written, so the registered instance of the same id is preferred.
     */
    private Object readResolve()
    {
        return TypeFactory.getInstance().getStructType(structTypeId, keys, serializer);
    }
}
