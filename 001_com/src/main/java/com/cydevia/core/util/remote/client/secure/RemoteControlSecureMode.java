/*
 * Seals a list of text fields with AES in GCM mode for the remote control lines, and opens such
 * lines again. encrypt lays out the instance id, the field count and each field as a
 * length-prefixed UTF-8 string, seals this under a fresh random IV and returns IV, ciphertext and
 * tag in Base64. decrypt reverses these steps and refuses lines whose tag fails or whose id is not
 * accepted.
 */
package com.cydevia.core.util.remote.client.secure;

import com.cydevia.core.util.remote.IRemoteControlSecureMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * AES (GCM) secure mode of the remote control protocol: a message is the random IV followed by the
 * encrypted instance id and fields, in Base64.
 */
public final class RemoteControlSecureMode implements IRemoteControlSecureMode
{
    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * A 12-byte IV is GCM's standard nonce size; it travels unencrypted in front of each message.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The 128-bit tag adds 16 bytes to the ciphertext, and decryption rejects any line whose tag
     * does not match.
     */
    private static final int TAG_BITS = 128;

    @NotNull
    private static final SecureRandom random = new SecureRandom();

    @Nullable
    private final Integer instanceId;
    @NotNull
    private final Set<Integer> validInstanceIds;
    @NotNull
    private final Key key;

    /**
     * A client's mode: its requests carry the instance id, and it accepts only answers that carry it.
     */
    public RemoteControlSecureMode(int instanceId, @NotNull Key key)
    {
        this.instanceId = instanceId;
        this.validInstanceIds = Collections.singleton(instanceId);
        this.key = key;
    }

    /**
     * A server's mode: it accepts requests that carry one of the valid instance ids.
     */
    public RemoteControlSecureMode(@NotNull Set<Integer> validInstanceIds, @NotNull Key key)
    {
        this.instanceId = null;
        // An immutable copy, so later changes to the caller's set do not change the accepted ids.
        this.validInstanceIds = Set.copyOf(validInstanceIds);
        this.key = key;
    }

    @Override
    @Nullable
    public Integer getInstanceId()
    {
        return instanceId;
    }

    @Override
    @NotNull
    public String encrypt(int instanceId, @NotNull String... fields) throws GeneralSecurityException
    {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(plain))
        {
            // The id comes from the argument, so a server's mode, whose own id is null, can answer
            // with the request's id.
            out.writeInt(instanceId);
            out.writeInt(fields.length);
            for (String field : fields)
            {
                if (field == null)
                {
                    // Length -1 marks null, which decrypt turns back into a null field; any real
                    // string has length 0 or more.
                    out.writeInt(-1);
                }
                else
                {
                    byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
                    out.writeInt(bytes.length);
                    out.write(bytes);
                }
            }
        }
        catch (IOException e)
        {
            // a byte array stream does not fail
            throw new UncheckedIOException(e);
        }
        byte[] iv = new byte[IV_LENGTH];
        // A new IV per message, since GCM must not reuse an IV with the same key. Example: id 7
        // with fields "ab" and null gives 4+4+6+4 = 18 plain bytes, 34 sealed bytes, 46 message
        // bytes and 64 Base64 characters.
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(plain.toByteArray());
        byte[] message = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, message, IV_LENGTH, sealed.length);
        return Base64.getEncoder().encodeToString(message);
    }

    @Override
    @NotNull
    public Map.Entry<Integer, String[]> decrypt(@NotNull String line) throws GeneralSecurityException
    {
        byte[] message;
        try
        {
            message = Base64.getDecoder().decode(line);
        }
        catch (IllegalArgumentException e)
        {
            throw new GeneralSecurityException("Not a secure message", e);
        }
        if (message.length < IV_LENGTH)
        {
            throw new GeneralSecurityException("Not a secure message");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, message, 0, IV_LENGTH));
        // doFinal verifies the tag, so a wrong key or a changed byte throws a
        // GeneralSecurityException here and no field is read.
        byte[] plain = cipher.doFinal(message, IV_LENGTH, message.length - IV_LENGTH);
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain)))
        {
            int id = in.readInt();
            // The id is checked before any field is parsed, so a line sealed with the right key
            // for another instance is refused.
            if (!validInstanceIds.contains(id))
            {
                throw new GeneralSecurityException("Instance id " + id + " is not accepted");
            }
            String[] fields = new String[in.readInt()];
            for (int i = 0; i < fields.length; i++)
            {
                int length = in.readInt();
                if (length >= 0)
                {
                    byte[] bytes = new byte[length];
                    in.readFully(bytes);
                    fields[i] = new String(bytes, StandardCharsets.UTF_8);
                }
            }
            return new AbstractMap.SimpleImmutableEntry<>(id, fields);
        }
        catch (IOException e)
        {
            // A plaintext too short for the lengths it announces makes readInt or readFully throw
            // EOFException, reported here as malformed.
            throw new GeneralSecurityException("Malformed secure message", e);
        }
    }
}
