package com.cydevia.subterra.base.data.model;

import com.cydevia.core.util.types.Text;
import com.cydevia.subterra.base.data.identification.IContextId;

import org.jetbrains.annotations.Nullable;

/**
 * A text type whose stored form differs from the form shown in an editor.
 */
public interface ICodeType extends IType
{
    /**
     * Turns the edited text into its stored form.
     */
    Text transformForSave(Text text, @Nullable IContextId contextId);

    /**
     * Turns the stored text of the given object revision (null for the head) into its edited form.
     */
    Object transformForEditor(Text text, @Nullable String revision, @Nullable IContextId contextId);
}
