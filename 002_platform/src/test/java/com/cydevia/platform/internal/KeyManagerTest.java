/*
 * Checks a round trip of the key manager: a fresh pair signs bytes, the public key verifies them,
 * and a one-bit change fails verification.
 */
package com.cydevia.platform.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import org.junit.jupiter.api.Test;

class KeyManagerTest
{
    @Test
    void signsWithANewPairAndRefusesChangedData() throws Exception
    {
        KeyManager keys = new KeyManager();
        KeyPair pair = keys.newKey();
        byte[] data = "licensed to nobody".getBytes(StandardCharsets.UTF_8);

        byte[] signature = keys.getSignature(data, pair.getPrivate());

        assertTrue(keys.isValidSignature(signature, data, pair.getPublic()));
        // XOR with 1 flips the lowest bit of the first byte, so 'l' becomes 'm' and the data
        // differs by a single bit.
        data[0] ^= 1;
        assertFalse(keys.isValidSignature(signature, data, pair.getPublic()));
        assertTrue(keys.getPublicKeyAsJavaCode(pair).startsWith("PublicKey publicKey = KeyFactory.getInstance(\"DSA\")"));
    }
}
