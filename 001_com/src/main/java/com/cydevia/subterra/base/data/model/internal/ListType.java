/*
 * Represents a list type as an id plus an item type. Equality and hash are decided by the id only,
 * so two list types with the same id but different item types are equal.
 */
package com.cydevia.subterra.base.data.model.internal;

import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import org.jetbrains.annotations.NotNull;

/**
 * List type compared by its list type id alone, since the id names the type.
 */
public final class ListType implements IListType
{
    private static final long serialVersionUID = 1L;

    @NotNull
    private final String listTypeId;

    @NotNull
    private final IType itemType;

    public ListType(@NotNull String listTypeId, @NotNull IType itemType)
    {
        this.listTypeId = listTypeId;
        this.itemType = itemType;
    }

    @Override
    @NotNull
    public String getListTypeId()
    {
        return listTypeId;
    }

    @Override
    @NotNull
    public IType getItemType()
    {
        return itemType;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof ListType && listTypeId.equals(((ListType) obj).listTypeId);
    }

    @Override
    public int hashCode()
    {
        return listTypeId.hashCode();
    }

    @Override
    public String toString()
    {
        return "ListType[" + listTypeId + "]";
    }

    private Object readResolve()
    {
        // Deserialization resolves to the factory's instance. If the id is already registered, the
        // registered type is returned and this item type is ignored; otherwise this item type
        // defines it.
        return TypeFactory.getInstance().getListType(listTypeId, itemType);
    }
}
