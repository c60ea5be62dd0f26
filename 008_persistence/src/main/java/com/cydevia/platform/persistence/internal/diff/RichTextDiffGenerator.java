/*
 * Decides whether a rich-text field changed between two values and, if so, wraps the pair in a
 * FieldDiff; the prototype and the changed attachments are not consulted. Both values are reduced
 * to normalised content strings first, and only when both have content are their HTML flags
 * compared too.
 */
package com.cydevia.platform.persistence.internal.diff;

import com.cydevia.core.util.types.NormalizeEndOfLines;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.diff.FieldDiff;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The diff of rich-text fields: the field changed when its content (line ends normalised) or its content type
 * changed; an empty text is no text.
 */
public class RichTextDiffGenerator implements IRichTextDiffGenerator
{
    @Override
    @Nullable
    public IFieldDiff generateDiff(@NotNull String key, @NotNull IPrototype prototype, @Nullable Object beforeValue, @Nullable Object afterValue,
            @NotNull List<IPObject> changedAttachments)
    {
        return same(beforeValue, afterValue) ? null : new FieldDiff(key, beforeValue, afterValue);
    }

    private static boolean same(@Nullable Object before, @Nullable Object after)
    {
        String b = content(before);
        String a = content(after);
        if (b == null || a == null)
        {
            // With at least one null the values are the same only when both are null: an empty
            // Text against null counts as unchanged, while text against null is a change.
            return b == a;
        }
        // Reaching here means both values are Text with content, so the casts hold.
        return b.equals(a) && ((Text) before).isHTML() == ((Text) after).isHTML();
    }

    @Nullable
    private static String content(@Nullable Object value)
    {
        String content = value instanceof Text ? ((Text) value).getContent() : null;
        return content == null || content.isEmpty() ? null : NormalizeEndOfLines.normalize(content);
    }
}
