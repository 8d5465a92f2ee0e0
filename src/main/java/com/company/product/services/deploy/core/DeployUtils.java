/*
 * Helpers for the transporter's pre-shared key: random key generation and conversion between bytes
 * and hex text, plus a version check for physical-machine builds.
 */
package com.company.product.services.deploy.core;

import com.company.product.services.core.annotations.N;

import java.security.SecureRandom;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Pre-shared keys travel and are stored as hex text.
 */
public class DeployUtils {

    /**
     * Key size in bytes; as hex text a key is 64 characters.
     */
    public static final int KEY_LENGTH = 32;

    private DeployUtils() {
    }

    @N
    public static String encodeHex(@N byte[] bytes) {
        return bytes == null ? null : Hex.encodeHexString(bytes);
    }

    /**
     * Null, empty or malformed text gives null.
     */
    @N
    public static byte[] decodeHex(@N String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // Trimming lets text read back with a trailing newline decode. Odd length or non-hex
            // characters raise DecoderException, which becomes null.
            return Hex.decodeHex(text.trim().toCharArray());
        } catch (DecoderException e) {
            return null;
        }
    }

    public static byte[] generateKey() {
        byte[] key = new byte[KEY_LENGTH];
        new SecureRandom().nextBytes(key);
        return key;
    }

    /**
     * Builds of the physical-machine transporter carry a lowercase "p" in their version, as NAS
     * builds carry an "n".
     */
    public static boolean isPhysicalTransporter(@N String version) {
        // Matches a "p" anywhere in the string; an uppercase "P" does not count.
        return version != null && version.contains("p");
    }
}
