package com.cydevia.core.util;

/**
 * Base64 text form of binary data, on top of the JDK codec.
 */
public final class Base64
{
    private Base64()
    {
    }

    /**
     * Encodes without line breaks, so the result can travel as a single command argument.
     */
    public static String encodeBytes(byte[] source)
    {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static String encodeBytes(byte[] source, int offset, int length)
    {
        byte[] part = new byte[length];
        System.arraycopy(source, offset, part, 0, length);
        return encodeBytes(part);
    }

    /**
     * Line breaks and other characters outside the Base64 alphabet are skipped.
     */
    public static byte[] decode(String text)
    {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
