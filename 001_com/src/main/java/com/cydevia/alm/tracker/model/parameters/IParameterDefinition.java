/*
 * Declares a parameter by name only, with no value attached.
 */
package com.cydevia.alm.tracker.model.parameters;

import org.jetbrains.annotations.NotNull;

public interface IParameterDefinition {
    @NotNull
    String getName();
}
