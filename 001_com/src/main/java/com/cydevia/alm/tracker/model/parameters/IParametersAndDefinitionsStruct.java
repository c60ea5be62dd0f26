/*
 * Persisted structure holding two lists, parameter definitions and parameters, under the keys
 * parameterDefinitions and parameters, with a way to look up a parameter's value by name.
 */
package com.cydevia.alm.tracker.model.parameters;

import com.cydevia.platform.persistence.model.IStructure;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IParametersAndDefinitionsStruct extends IStructure {
    @NotNull
    @SuppressWarnings("squid:S1214")
    String STRUCTURE_ID = "ParametersAndDefinitions";
    @NotNull
    String KEY_PARAMETERS = "parameters";
    @NotNull
    String KEY_PARAMETER_DEFINITIONS = "parameterDefinitions";

    @NotNull
    List<IParameterDefinitionStruct> getParameterDefinitions();

    @NotNull
    List<IParameterStruct> getParameters();

    /**
     * Annotated nullable, so callers must handle a null result.
     */
    @Nullable
    Object getParameterValue(@NotNull String name);
}
