/*
 * Adds parameter definitions to parameter management; definitions can be listed, added by name and
 * removed by name.
 */
package com.cydevia.alm.tracker.model.parameters;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface IParametersAndDefinitionsManager extends IParametersManager {
    @NotNull
    List<IParameterDefinition> getParameterDefinitions();

    @NotNull
    IParameterDefinitionStruct addParameterDefinition(@NotNull String name);

    boolean removeParameterDefinition(@NotNull String name);
}
