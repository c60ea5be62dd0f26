/*
 * Identifies the client's SASL mechanism by inspecting the first bytes of its initial message.
 * Checks run in the order SPNEGO, TCSS, NTLM and the first match wins; null input or no match
 * gives null. Each check moves the shared buffer's position and limit, then resets them with
 * clear(), so the next check sees the whole array again.
 */
package com.cydevia.platform.internal.security.auth;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SaslServerHandshake {

    /**
     * Compared byte for byte against the message at the offset found by isSPNEGOMessage.
     */
    @NotNull
    private static final ByteBuffer SPNEGO_OID = ByteBuffer.wrap(new byte[]{(byte) 6, (byte) 6, (byte) 43, (byte) 6, (byte) 1, (byte) 5, (byte) 5, (byte) 2});
    // Signatures end with a NUL character
    @NotNull
    private static final CharBuffer TCSS_SIGNATURE = CharBuffer.wrap(new char[]{'T', 'C', 'S', 'S', '\0'});
    /**
     * Like TCSS_SIGNATURE, it is matched against the first eight bytes, including the trailing
     * NUL.
     */
    @NotNull
    private static final CharBuffer NTLM_SIGNATURE = CharBuffer.wrap(new char[]{'N', 'T', 'L', 'M', 'S', 'S', 'P', '\0'});

    @Nullable
    public String handshake(@Nullable byte[] response) {
        if (response == null) {
            return null;
        }

        ByteBuffer buffer = ByteBuffer.wrap(response);
        if (this.isSPNEGOMessage(buffer)) {
            return "SPNEGO";
        }
        if (this.isTCSSMessage(buffer)) {
            return "TCSS";
        }
        if (this.isNTLMMessage(buffer)) {
            return "NTLM";
        }
        return null;
    }

    /**
     * Expects the first byte 0x60, then a length field whose size readLength gives, then the
     * SPNEGO_OID bytes. A message too short to hold the OID at that offset is rejected before any
     * comparison.
     */
    private boolean isSPNEGOMessage(@NotNull ByteBuffer buffer) {
        if (buffer.capacity() < 2) {
            return false;
        }

        try {
            if (buffer.get() != 0x60) {
                return false;
            }

            // The position (1) is read before readLength moves it. Worked example: if the byte
            // after the first is 0x20, readLength returns 1 and the comparison starts at index 2.
            // If that byte is 0x82, it returns 1 + 2 = 3 and the comparison starts at index 4.
            buffer.position(buffer.position() + readLength(buffer));
            int limit = buffer.position() + SPNEGO_OID.capacity();
            if (limit > buffer.capacity()) {
                return false;
            }

            // Narrowing the limit makes compareTo see exactly as many bytes as the OID, so
            // trailing bytes do not affect the result.
            buffer.limit(limit);
            return SPNEGO_OID.compareTo(buffer) == 0;
        } finally {
            // Resets position to 0 and limit to capacity on both the return and the exception
            // paths.
            buffer.clear();
        }
    }

    private boolean isTCSSMessage(@NotNull ByteBuffer buffer) {
        if (buffer.capacity() < 5) {
            return false;
        } else {
            // Decodes only the first five bytes; the rest of the message is ignored.
            return compareASCIIBuffers(TCSS_SIGNATURE, buffer, 5);
        }
    }

    private boolean isNTLMMessage(@NotNull ByteBuffer buffer) {
        if (buffer.capacity() < 8) {
            return false;
        } else {
            return compareASCIIBuffers(NTLM_SIGNATURE, buffer, 8);
        }
    }

    /**
     * Returns how many bytes the length field occupies. A byte below 0x80 stands alone (1 byte);
     * otherwise its low seven bits count the bytes that follow, so 0x81 gives 1 + 1 = 2.
     */
    private int readLength(@NotNull ByteBuffer buffer) {
        byte in = buffer.get();
        return (in & 128) == 0 ? 1 : 1 + (in & 127);
    }

    /**
     * Decodes the first limit bytes as US-ASCII and compares them with the signature. Bytes
     * outside ASCII are dropped, so the decoded text comes out shorter and the comparison fails
     * instead of matching.
     */
    private boolean compareASCIIBuffers(@NotNull CharBuffer first, @NotNull ByteBuffer second, int limit) {
        CharsetDecoder decoder = StandardCharsets.US_ASCII.newDecoder();
        decoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
        decoder.onMalformedInput(CodingErrorAction.IGNORE);

        try {
            second.position(0).limit(limit);
            return first.compareTo(decoder.decode(second)) == 0;
        } catch (CharacterCodingException ex) {
            throw new RuntimeException(ex);
        } finally {
            second.clear();
        }
    }
}
