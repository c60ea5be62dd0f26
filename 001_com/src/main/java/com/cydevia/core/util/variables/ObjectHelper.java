package com.cydevia.core.util.variables;

import org.jetbrains.annotations.Nullable;

/**
 * Reads numbers and flags from loosely typed values (strings from properties or XML, or boxed
 * values), falling back to a default when the value is missing or unreadable.
 */
public final class ObjectHelper
{
    private ObjectHelper()
    {
    }

    public static int getInt(@Nullable Object value, int defaultValue)
    {
        Long result = toLong(value);
        return result != null ? result.intValue() : defaultValue;
    }

    @Nullable
    public static Integer getInteger(@Nullable Object value, @Nullable Integer defaultValue)
    {
        Long result = toLong(value);
        return result != null ? Integer.valueOf(result.intValue()) : defaultValue;
    }

    public static long getPLong(@Nullable Object value, long defaultValue)
    {
        Long result = toLong(value);
        return result != null ? result.longValue() : defaultValue;
    }

    /**
     * A Boolean, or the text "true" or "false" in any case; anything else gives the default.
     */
    public static boolean getPBoolean(@Nullable Object value, boolean defaultValue)
    {
        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }
        if (value != null)
        {
            String s = value.toString().trim();
            if (s.equalsIgnoreCase("true"))
            {
                return true;
            }
            if (s.equalsIgnoreCase("false"))
            {
                return false;
            }
        }
        return defaultValue;
    }

    @Nullable
    private static Long toLong(@Nullable Object value)
    {
        if (value instanceof Number)
        {
            return ((Number) value).longValue();
        }
        if (value == null)
        {
            return null;
        }
        try
        {
            return Long.valueOf(value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
