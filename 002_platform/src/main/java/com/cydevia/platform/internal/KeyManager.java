/*
 * Generates key pairs, prints them as Java source statements, and signs or verifies byte arrays.
 * The constructor fixes the algorithm and a 1024-bit size on one shared generator, newKey draws
 * pairs from it, and the two formatters turn a pair into KeyFactory statements. Signing and
 * verification take the Signature algorithm from the key itself, so they work with keys from any
 * source.
 */
package com.cydevia.platform.internal;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import org.jetbrains.annotations.NotNull;

public class KeyManager {
    /**
     * Shared by every newKey call and initialized once in the constructor.
     */
    protected KeyPairGenerator generator;

    public KeyManager() throws NoSuchAlgorithmException {
        this("DSA");
    }

    public KeyManager(String algo) throws NoSuchAlgorithmException {
        generator = KeyPairGenerator.getInstance(algo);
        // The size is set here for any algorithm, so the algorithm passed in must accept 1024 bits
        // or initialize throws.
        generator.initialize(1024);
    }

    public KeyPair newKey() {
        return generator.generateKeyPair();
    }

    /**
     * Produces one statement with each encoded byte as a signed decimal, so 0x82 prints as -126,
     * separated by commas with none after the last; the algorithm name is read from the private
     * key of the pair.
     */
    public @NotNull String getPublicKeyAsJavaCode(KeyPair pair) {
        StringBuffer pubKeySpec = new StringBuffer("PublicKey publicKey = KeyFactory.getInstance(\"");
        pubKeySpec.append(pair.getPrivate().getAlgorithm());
        pubKeySpec.append("\").generatePublic(new X509EncodedKeySpec(new byte[] {");

        byte[] pubKeyCode = pair.getPublic().getEncoded();
        for (int i=0; i<pubKeyCode.length-1; i++) {
            pubKeySpec.append(pubKeyCode [i] + ", "); 
        }
        pubKeySpec.append(pubKeyCode [pubKeyCode.length-1]);
        pubKeySpec.append("}));");
        return pubKeySpec.toString();
    }

    public @NotNull String getPrivateKeyAsJavaCode(KeyPair pair) {
        StringBuffer keySpec = new StringBuffer("PrivateKey privateKey = KeyFactory.getInstance(\"");
        keySpec.append(pair.getPrivate().getAlgorithm());
        keySpec.append("\").generatePrivate(new PKCS8EncodedKeySpec(new byte[] {");

        byte[] keyCode = pair.getPrivate().getEncoded();
        for (int i=0; i<keyCode.length-1; i++) {
            keySpec.append(keyCode[i] + ", "); 
        }
        keySpec.append(keyCode[keyCode.length-1]);

        keySpec.append("}));");
        return keySpec.toString();
    }

    public byte[] getSignature(byte[] data, PrivateKey key) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // The key's algorithm name, such as DSA, also serves as the Signature algorithm name.
        Signature sign = Signature.getInstance(key.getAlgorithm());
        sign.initSign(key);
        sign.update(data);
        return sign.sign();
    }

    public boolean isValidSignature(byte[] signature, byte[] data, PublicKey key) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature sign = Signature.getInstance(key.getAlgorithm());
        sign.initVerify(key);
        sign.update(data);
        return sign.verify(signature);
    }

    /**
     * Prints the private key statement first, then the public one, for a fresh DSA pair.
     */
    public static void main(String[] args) throws NoSuchAlgorithmException {
        KeyManager keyManager = new KeyManager();
        KeyPair newPair = keyManager.newKey();
        System.out.println(keyManager.getPrivateKeyAsJavaCode(newPair));
        System.out.println(keyManager.getPublicKeyAsJavaCode(newPair));
   }
}
