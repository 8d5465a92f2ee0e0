/*
 * Computes hex digests of file contents or UTF-8 text, and turns hex fingerprint text back into
 * bytes. Both calculate methods get a new MessageDigest from the private digest helper, so calls
 * share no digest state.
 */
package com.company.product.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Hex digests of files and texts, and certificate fingerprints given as hex text.
 */
public class HashUtils {

    /**
     * Maps each choice to the algorithm name that MessageDigest.getInstance is asked for.
     */
    public enum TYPE {
        MD5("MD5"), SHA1("SHA-1"), SHA256("SHA-256"), SHA512("SHA-512");

        private final String algorithm;

        TYPE(String algorithm) {
            this.algorithm = algorithm;
        }
    }

    private HashUtils() {
    }

    /**
     * The lower-case hex digest of the file's content.
     */
    public static String calculate(File file, TYPE type) throws IOException {
        MessageDigest digest = digest(type);
        // The file is read in 64 KiB chunks, so large files are never held in memory whole. Only
        // the first read bytes of each chunk are fed in, because the last read is usually short.
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = Files.newInputStream(file.toPath())) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return Hex.encodeHexString(digest.digest());
    }

    /**
     * The lower-case hex digest of the text's UTF-8 bytes.
     */
    public static String calculate(String text, TYPE type) {
        return Hex.encodeHexString(digest(type).digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The bytes of a fingerprint written in hex, with or without ':' or blanks between the bytes.
     */
    public static byte[] decodeFingerprint(String fingerprint) {
        try {
            // Colons and whitespace are removed first, so "AB:CD" and "ab cd" both give the bytes
            // 0xAB and 0xCD. An odd number of hex digits or a non-hex character raises
            // DecoderException, which is rethrown unchecked.
            return Hex.decodeHex(fingerprint.replaceAll("[:\\s]", ""));
        } catch (DecoderException e) {
            throw new IllegalArgumentException("not a fingerprint: " + fingerprint, e);
        }
    }

    private static MessageDigest digest(TYPE type) {
        try {
            return MessageDigest.getInstance(type.algorithm);
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is rethrown unchecked, so callers never have to handle it.
            throw new IllegalStateException(e);
        }
    }
}
