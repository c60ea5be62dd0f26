/*
 * Persisted structure form of a parameter definition, whose name can be set and is stored under
 * KEY_NAME.
 */
package com.cydevia.alm.tracker.model.parameters;

import com.cydevia.platform.persistence.model.IStructure;

import org.jetbrains.annotations.NotNull;

public interface IParameterDefinitionStruct extends IStructure, IParameterDefinition {
    @NotNull
    @SuppressWarnings("squid:S1214")
    String STRUCTURE_ID = "ParameterDefinition";
    @NotNull
    String KEY_NAME = "name";

    void setName(@NotNull String name);
}
