package com.company.product.utils.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password based encryption of the secrets the program stores. The key is derived with PBKDF2
 * (HMAC-SHA256) from the password and the key tag, over the salt; the data is encrypted with
 * AES-GCM under a random nonce, which leads the result. The same salt, key tag and password are
 * needed to decrypt.
 */
public class EncryptionUtils {

    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Derived keys by salt, key tag and password, as the derivation is slow on purpose.
     */
    private static final Map<String, SecretKeySpec> KEYS = new ConcurrentHashMap<>();

    private EncryptionUtils() {
    }

    public static byte[] encrypt(byte[] data, byte[] salt, String keyTag, String password) throws EncryptionException {
        try {
            byte[] nonce = new byte[NONCE_BYTES];
            RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(salt, keyTag, password), new GCMParameterSpec(TAG_BITS, nonce));
            byte[] encrypted = cipher.doFinal(data);
            byte[] result = Arrays.copyOf(nonce, NONCE_BYTES + encrypted.length);
            System.arraycopy(encrypted, 0, result, NONCE_BYTES, encrypted.length);
            return result;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new EncryptionException(e);
        }
    }

    public static byte[] decrypt(byte[] encrypted, byte[] salt, String keyTag, String password) throws EncryptionException {
        if (encrypted == null || encrypted.length <= NONCE_BYTES) {
            throw new EncryptionException("no encrypted data");
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(salt, keyTag, password),
                    new GCMParameterSpec(TAG_BITS, encrypted, 0, NONCE_BYTES));
            return cipher.doFinal(encrypted, NONCE_BYTES, encrypted.length - NONCE_BYTES);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new EncryptionException(e);
        }
    }

    /**
     * The 256-bit key a transporter shares with this server, derived from the master password
     * over the transporter's uuid.
     */
    public static byte[] generatePresharedKey(String uuid, String password) throws EncryptionException {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), uuid.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_BITS);
            return SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new EncryptionException(e);
        }
    }

    private static SecretKeySpec deriveKey(byte[] salt, String keyTag, String password) throws GeneralSecurityException {
        if (password == null) {
            throw new GeneralSecurityException("no encryption password");
        }
        String secret = password + '\u0000' + keyTag;
        String cacheKey = Base64.getEncoder().encodeToString(salt) + '\u0000' + secret;
        SecretKeySpec key = KEYS.get(cacheKey);
        if (key == null) {
            PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, ITERATIONS, KEY_BITS);
            key = new SecretKeySpec(SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded(), "AES");
            KEYS.put(cacheKey, key);
        }
        return key;
    }
}
