package com.cydevia.core.util.remote;

import java.security.GeneralSecurityException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Encrypts and decrypts the secure lines of the remote control protocol; each message carries the
 * instance id of the client it belongs to, and only messages with an accepted id are decrypted.
 */
public interface IRemoteControlSecureMode
{
    /** Starts a line that carries a message made by {@link #encrypt}. */
    String LINE_PREFIX = "secure:";

    /**
     * @return the instance id that requests sent with this mode carry, or null for a server's mode,
     *         which answers each request with the request's own id
     */
    @Nullable
    Integer getInstanceId();

    /**
     * Encrypts the fields (each may be null) together with the instance id into one line of Base64
     * text (without the line prefix).
     */
    @NotNull
    String encrypt(int instanceId, @NotNull String... fields) throws GeneralSecurityException;

    /**
     * Decrypts a line made by {@link #encrypt} (without the line prefix).
     *
     * @return the instance id the message carries and its fields
     * @throws GeneralSecurityException if the line was not made with this mode's key or carries an
     *         instance id this mode does not accept
     */
    @NotNull
    Map.Entry<Integer, String[]> decrypt(@NotNull String line) throws GeneralSecurityException;
}
