package com.cydevia.core.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * SHA-1 checksums of text.
 */
public final class SHA1
{
    private SHA1()
    {
    }

    /**
     * Returns the SHA-1 of the text encoded with the given charset (UTF-8 when null), as 40
     * lower-case hex digits.
     */
    @NotNull
    public static String checksum(@NotNull String text, @Nullable String encoding) throws UnsupportedEncodingException
    {
        byte[] bytes = text.getBytes(encoding != null ? encoding : "UTF-8");
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
        StringBuilder hex = new StringBuilder(40);
        for (byte b : digest.digest(bytes))
        {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
