/*
 * Turns a password into Base64 text and back with AES in GCM mode, whose tag makes a wrong key or
 * altered text fail instead of yielding garbage. The key is derived once from the key text in the
 * constructor and shared by encrypt and decrypt; the nonce that encrypt writes at the front of
 * each encrypted text is read back from there by decrypt.
 */
package com.cydevia.platform.internal.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Encrypts passwords for storage and decrypts them again with AES/GCM under a key derived from
 * the given key text. The encrypted form is Base64 text of a random nonce followed by the cipher
 * text; null stays null.
 */
public class PasswordEncryptor
{
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * GCM nonce length in bytes; decrypt reads exactly this many bytes from the front of the data,
     * so both methods must use the same value.
     */
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static final SecureRandom random = new SecureRandom();

    @NotNull
    private final SecretKeySpec key;

    private PasswordEncryptor(@NotNull String keyText)
    {
        try
        {
            // SHA-256 gives 32 bytes whatever the length of the key text; the first 16 make an
            // AES-128 key, and the same key text always gives the same key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("Cannot derive the encryption key", e);
        }
    }

    /**
     * @return an encryptor that works with the given key text.
     */
    @NotNull
    public static PasswordEncryptor getInstance(@NotNull String keyText)
    {
        return new PasswordEncryptor(keyText);
    }

    @Nullable
    public String encrypt(@Nullable String plain)
    {
        if (plain == null)
        {
            return null;
        }
        try
        {
            // A fresh random nonce for each call, so the same password encrypts to different text
            // each time, as GCM needs a nonce that is never reused under one key.
            byte[] nonce = new byte[NONCE_LENGTH];
            random.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout is the nonce, then the cipher text with its 16-byte tag: a 5-byte password
            // gives 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(nonce.length + encrypted.length).put(nonce).put(encrypted).array());
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("Cannot encrypt", e);
        }
    }

    /**
     * Throws an IllegalArgumentException for text that this key did not encrypt.
     */
    @Nullable
    public String decrypt(@Nullable String encrypted)
    {
        if (encrypted == null)
        {
            return null;
        }
        try
        {
            byte[] data = Base64.getDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, NONCE_LENGTH));
            // The cipher text starts right after the nonce; doFinal checks the tag, so a wrong key
            // or a changed byte fails here.
            byte[] plain = cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalArgumentException("Cannot decrypt: wrong key or damaged text", e);
        }
    }
}
