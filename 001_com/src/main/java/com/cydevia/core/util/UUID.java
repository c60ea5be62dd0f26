package com.cydevia.core.util;

import org.jetbrains.annotations.NotNull;

/**
 * Unique identifiers as text.
 */
public final class UUID
{
    private UUID()
    {
    }

    /**
     * A new random (type 4) UUID in its 36 character form.
     */
    @NotNull
    public static String nextUUID()
    {
        return java.util.UUID.randomUUID().toString();
    }
}
