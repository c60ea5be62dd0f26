/*
 * Produces the diff of a rich-text field's before and after values, given the attachment objects
 * that changed in the same comparison.
 */
package com.cydevia.platform.persistence.internal.diff;

import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IRichTextDiffGenerator
{
    /**
     * A null result means no diff, and DiffManager then records nothing for the field.
     */
    @Nullable
    IFieldDiff generateDiff(@NotNull String key, @NotNull IPrototype prototype, 
            @Nullable Object beforeValue, @Nullable Object afterValue, @NotNull List<IPObject> changedAttachments);
    
}
