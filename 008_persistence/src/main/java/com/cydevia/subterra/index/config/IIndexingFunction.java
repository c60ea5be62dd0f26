package com.cydevia.subterra.index.config;

import com.cydevia.subterra.base.data.object.IDataObject;

import org.jetbrains.annotations.NotNull;

/**
 * Computes the strings a field of an object is indexed with, e.g. sort keys.
 */
public interface IIndexingFunction
{
    @NotNull
    String[] getIndexingData(@NotNull IDataObject data, @NotNull String feature, @NotNull IFieldAttributes attributes);
}
