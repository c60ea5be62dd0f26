package com.cydevia.subterra.index.config;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The indexes and the fields computed for them.
 */
public interface IIndexLogicalConfig
{
    @NotNull
    String[] getIndexNames();

    /**
     * @return true if objects are put into the index as they change
     */
    boolean isAutoFill(@NotNull String index);

    /**
     * @return the fields of the index computed by functions (the keys of the objects are indexed
     *         anyway)
     */
    @NotNull
    Collection<String> getFieldNames(@NotNull String index);

    @Nullable
    IFieldAttributes getFieldAttributes(@NotNull String index, @NotNull String field);
}
