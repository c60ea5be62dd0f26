/*
 * Named value; the name is annotated not-null and the value nullable.
 */
package com.cydevia.alm.tracker.model.parameters;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IParameter<T> {
    @NotNull
    String getName();

    @Nullable
    T getValue();
}
