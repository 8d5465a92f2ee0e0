/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller.utils;

/**
 * Fingerprint text as stored for a transporter: hexadecimal bytes, optionally separated by colons.
 */
public class HashUtils {

    public static byte[] decodeFingerprint(String fingerprint) {
        String hex = fingerprint.replace(":", "").trim();
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd fingerprint length");
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }
}
