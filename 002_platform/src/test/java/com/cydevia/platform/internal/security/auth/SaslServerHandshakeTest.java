package com.cydevia.platform.internal.security.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The mechanism of a client's first message: SPNEGO by its object identifier after a short or long DER
 * length, TCSS and NTLM by their signatures.
 */
class SaslServerHandshakeTest
{
    private static final byte[] SPNEGO_OID = {6, 6, 43, 6, 1, 5, 5, 2};

    private static byte[] message(byte[] header, byte[] body)
    {
        byte[] message = new byte[header.length + body.length];
        System.arraycopy(header, 0, message, 0, header.length);
        System.arraycopy(body, 0, message, header.length, body.length);
        return message;
    }

    @Test
    void theFirstMessageNamesItsMechanism()
    {
        SaslServerHandshake handshake = new SaslServerHandshake();
        assertEquals("SPNEGO", handshake.handshake(message(new byte[] {0x60, 0x0a}, message(SPNEGO_OID, new byte[] {1, 2}))));
        assertEquals("SPNEGO", handshake.handshake(message(new byte[] {0x60, (byte) 0x82, 0x01, 0x00}, message(SPNEGO_OID, new byte[256]))));
        // one length byte too many or too few: no SPNEGO
        assertNull(handshake.handshake(message(new byte[] {0x60, 0x0a, 0x00}, SPNEGO_OID)));
        assertNull(handshake.handshake(message(new byte[] {0x60, (byte) 0x82, 0x01}, SPNEGO_OID)));
        assertEquals("TCSS", handshake.handshake("TCSS\0user\0handle".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("NTLM", handshake.handshake("NTLMSSP\0rest".getBytes(StandardCharsets.US_ASCII)));
        assertNull(handshake.handshake(null));
    }
}
