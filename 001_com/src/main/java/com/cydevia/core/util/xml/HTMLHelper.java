package com.cydevia.core.util.xml;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for URLs and markup.
 */
public final class HTMLHelper
{
    private static final String ILLEGAL_IN_URI = " \"<>\\^`{|}";

    private HTMLHelper()
    {
    }

    /**
     * Percent-encodes (as UTF-8) the characters that may not appear in a URI: spaces, control
     * characters, non-ASCII characters and " &lt; &gt; \ ^ ` { | }. The URI structure (":", "/",
     * "?", "#", ...) and existing %XX escapes are kept, so a whole URL can be passed.
     */
    @NotNull
    public static String encodeURLPart(@NotNull String s)
    {
        StringBuilder result = new StringBuilder(s.length() + 16);
        for (byte b : s.getBytes(StandardCharsets.UTF_8))
        {
            int c = b & 0xFF;
            if (c <= 0x20 || c >= 0x7F || ILLEGAL_IN_URI.indexOf(c) >= 0)
            {
                result.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            }
            else
            {
                result.append((char) c);
            }
        }
        return result.toString();
    }
}
