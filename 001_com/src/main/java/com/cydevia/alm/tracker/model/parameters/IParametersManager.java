/*
 * Lists, reads, sets and removes parameters by name; setting one returns the resulting parameter
 * structure, typed by the value given.
 */
package com.cydevia.alm.tracker.model.parameters;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IParametersManager {
    @NotNull
    List<IParameter> getParameters();

    @Nullable
    IParameterStruct getParameter(@NotNull String name);

    @NotNull
    <T> IParameterStruct<T> setParameter(@NotNull String name, @Nullable T value);

    boolean removeParameter(@NotNull String name);
}
