/*
 * Binds the generic password-based encryption to the database. It uses one process-wide password,
 * the fixed salt from the platform constants and the fixed key tag below, and converts strings to
 * and from UTF-8 bytes. The encrypted column type and the SQL literal builder both go through
 * here.
 */
package com.company.product.utils.hibernate.encryption;

import com.company.product.PlatformConstants;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.encryption.EncryptionUtils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;

/**
 * Encrypts the values of encrypted columns with the database encryption password, the same way
 * the update steps of the database do (salt and algorithm below).
 */
public class DatabaseEncryptionUtils {
    /**
     * Passed to key derivation as the key tag, so changing it makes existing encrypted values
     * undecryptable.
     */
    private static final String ALGORITHM = "PBFKoilATO013Tpv556WtsMPH-OSC-IC";

    /**
     * Volatile, so a password set on one thread is seen by all. While it is null, every call fails
     * with EncryptionException.
     */
    private static volatile String password;

    /**
     * Set from the userdata setting database.encryption.key (CommonUtils.setupDatabaseEncryptionPassword).
     */
    public static void setPassword(String password) {
        DatabaseEncryptionUtils.password = password;
    }

    public static byte[] encrypt(String value) throws EncryptionException {
        // Each call draws a new nonce, so the same value encrypts to different bytes every time
        // and encrypted columns cannot be matched by equality in SQL.
        return EncryptionUtils.encrypt(value.getBytes(StandardCharsets.UTF_8), PlatformConstants.DATABASE_ENCRYPTION_SALT, ALGORITHM, password);
    }

    public static String decrypt(byte[] encrypted) throws EncryptionException {
        return new String(EncryptionUtils.decrypt(encrypted, PlatformConstants.DATABASE_ENCRYPTION_SALT, ALGORITHM, password), StandardCharsets.UTF_8);
    }

    /**
     * The encrypted value as an SQL binary literal, e.g. X'0a1b'.
     */
    public static String encryptToBytes(String value) throws EncryptionException {
        // The hex covers the 12 nonce bytes followed by the ciphertext and its tag.
        return "X'" + Hex.encodeHexString(encrypt(value)) + "'";
    }
}
