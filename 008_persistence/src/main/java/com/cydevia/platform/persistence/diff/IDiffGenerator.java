/*
 * One callback that builds the diff for a named field from nullable old and new values and the
 * prototype.
 */
package com.cydevia.platform.persistence.diff;

import com.cydevia.platform.persistence.model.IPrototype;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IDiffGenerator { // NOSONAR
    IFieldDiff generateDiff(@NotNull String fieldName, @NotNull IPrototype prototype, @Nullable Object oldObject, @Nullable Object newObject);
}
