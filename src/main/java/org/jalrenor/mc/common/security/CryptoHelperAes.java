/*
 * Encrypts string values with AES-GCM into a prefixed Base64 text, and turns such text back into
 * the plain value. encryptIfNeeded and decryptIfNeeded both test the prefix through isEncrypted,
 * so each passes an already-converted value through unchanged. Both hand the cipher work to run,
 * which builds a new Cipher on every call.
 */
package org.jalrenor.mc.common.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM for values at rest. An encrypted value is PREFIX followed by the Base64 of a random IV
 * and the cipher text.
 */
public final class CryptoHelperAes {
    private static final String PREFIX = "{aes-gcm}";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decryptIfNeeded splits off exactly this many leading bytes as the IV, so changing it makes
     * stored values undecryptable.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends a 16-byte tag. For example, "abc" (3 bytes) encrypts to 19 bytes; with the
     * IV that is 31 bytes, or 44 Base64 characters, and with the 9-character prefix the result is
     * 53 characters.
     */
    private static final int TAG_LENGTH_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoHelperAes() {
    }

    public static boolean isEncrypted(SecretKey key, String value) {
        // Decides by the prefix alone and does not consult the key; a null value throws
        // NullPointerException.
        return value.startsWith(PREFIX);
    }

    public static String encryptIfNeeded(SecretKey key, String value) {
        if (isEncrypted(key, value)) {
            return value;
        }
        byte[] iv = new byte[IV_LENGTH];
        // Each call draws a new random IV, so encrypting the same value twice gives different
        // text.
        RANDOM.nextBytes(iv);
        byte[] cipherText = run(Cipher.ENCRYPT_MODE, key, iv, value.getBytes(StandardCharsets.UTF_8));
        byte[] ivAndCipherText = ByteBuffer.allocate(IV_LENGTH + cipherText.length).put(iv).put(cipherText).array();
        return PREFIX + Base64.getEncoder().encodeToString(ivAndCipherText);
    }

    public static String decryptIfNeeded(SecretKey key, String value) {
        if (!isEncrypted(key, value)) {
            return value;
        }
        // Strips the prefix and decodes the rest. The first IV_LENGTH bytes are the IV, and the
        // remainder is the cipher text with its tag.
        ByteBuffer ivAndCipherText = ByteBuffer.wrap(Base64.getDecoder().decode(value.substring(PREFIX.length())));
        byte[] iv = new byte[IV_LENGTH];
        ivAndCipherText.get(iv);
        byte[] cipherText = new byte[ivAndCipherText.remaining()];
        ivAndCipherText.get(cipherText);
        return new String(run(Cipher.DECRYPT_MODE, key, iv, cipherText), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, SecretKey key, byte[] iv, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // In decrypt mode doFinal checks the tag, so a wrong key or altered text fails here
            // and surfaces as IllegalStateException.
            cipher.init(mode, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM failed", e);
        }
    }
}
