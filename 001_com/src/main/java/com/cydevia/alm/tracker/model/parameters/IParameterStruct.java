/*
 * Persisted structure form of a typed parameter, with a settable value and keys for its name and
 * raw value, plus an emptiness check.
 */
package com.cydevia.alm.tracker.model.parameters;

import com.cydevia.platform.persistence.model.IStructure;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IParameterStruct<T> extends IStructure, IParameter<T> {
    @NotNull
    String STRUCTURE_ID = "Parameter";
    @NotNull
    String KEY_NAME = "name";
    @NotNull
    String KEY_RAW_VALUE = "rawValue";

    void setValue(@Nullable T value);

    boolean isEmpty();
}
