package com.cydevia.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * String helpers.
 */
public final class StringUtils
{
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    private StringUtils()
    {
    }

    @NotNull
    public static String getEmptyIfNull(@Nullable String s)
    {
        return s == null ? "" : s;
    }

    @NotNull
    public static String getEmptyIfNullTrimmed(@Nullable String s)
    {
        return s == null ? "" : s.trim();
    }

    @Nullable
    public static String getNullIfEmpty(@Nullable String s)
    {
        return s == null || s.isEmpty() ? null : s;
    }

    /**
     * Returns s trimmed, or null when nothing is left.
     */
    @Nullable
    public static String getNullIfEmptyTrimmed(@Nullable String s)
    {
        return s == null ? null : getNullIfEmpty(s.trim());
    }

    /**
     * The string forms of the items, separated by separator.
     */
    @NotNull
    public static String join(@NotNull Collection<?> items, @NotNull String separator)
    {
        StringBuilder result = new StringBuilder();
        for (Iterator<?> i = items.iterator(); i.hasNext();)
        {
            result.append(i.next());
            if (i.hasNext())
            {
                result.append(separator);
            }
        }
        return result.toString();
    }

    /**
     * Splits s at every occurrence of the literal separator, trims the parts and drops the empty
     * ones. Null gives an empty array.
     */
    @NotNull
    public static String[] splitNoEmptyTrimmed(@Nullable String s, @NotNull String separator)
    {
        if (s == null)
        {
            return EMPTY_STRING_ARRAY;
        }
        List<String> parts = new ArrayList<String>();
        for (String part : s.split(Pattern.quote(separator)))
        {
            part = part.trim();
            if (!part.isEmpty())
            {
                parts.add(part);
            }
        }
        return parts.toArray(EMPTY_STRING_ARRAY);
    }

    public static int countChar(@NotNull String s, char c)
    {
        int count = 0;
        for (int i = 0; i < s.length(); i++)
        {
            if (s.charAt(i) == c)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the text between the first begin character and the end character that closes it,
     * counting nested pairs: "f(a(b)) x" gives "a(b)". Without begin the result is empty; without
     * a closing end it runs to the end of s.
     */
    @NotNull
    public static String extractContentBetween(@NotNull String s, char begin, char end)
    {
        int start = s.indexOf(begin);
        if (start < 0)
        {
            return "";
        }
        int depth = 0;
        for (int i = start + 1; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == end)
            {
                if (depth == 0)
                {
                    return s.substring(start + 1, i);
                }
                depth--;
            }
            else if (c == begin)
            {
                depth++;
            }
        }
        return s.substring(start + 1);
    }

    /**
     * s repeated count times; zero or less gives "".
     */
    @NotNull
    public static String repeat(@NotNull String s, int count)
    {
        return count <= 0 ? "" : s.repeat(count);
    }

    /**
     * Reads the rest of the stream as UTF-8 text. The stream is left open.
     */
    @NotNull
    public static String readToString(@NotNull InputStream in) throws IOException
    {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
