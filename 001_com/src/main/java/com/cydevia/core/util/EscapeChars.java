package com.cydevia.core.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Escapes text for embedding in markup.
 */
public final class EscapeChars
{
    private EscapeChars()
    {
    }

    /**
     * Replaces the characters that have a meaning in HTML (&amp; &lt; &gt; &quot; ') by entities,
     * so the text shows literally inside a tag or an attribute. Null gives "".
     */
    @NotNull
    public static String forHTMLTag(@Nullable String text)
    {
        if (text == null)
        {
            return "";
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&':
                    result.append("&amp;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                case '"':
                    result.append("&quot;");
                    break;
                case '\'':
                    result.append("&#39;");
                    break;
                default:
                    result.append(c);
            }
        }
        return result.toString();
    }
}
