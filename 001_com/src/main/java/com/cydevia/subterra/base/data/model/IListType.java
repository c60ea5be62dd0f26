package com.cydevia.subterra.base.data.model;

import org.jetbrains.annotations.NotNull;

/**
 * A list of items of one type, identified by its list type id.
 */
public interface IListType extends IType
{
    @NotNull
    String getListTypeId();

    @NotNull
    IType getItemType();
}
