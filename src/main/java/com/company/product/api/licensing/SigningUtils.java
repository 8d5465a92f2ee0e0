/*
 * Decodes signed license content and verifies it in one pass. The Base64 text is decoded, split
 * into payload and signature by the leading length, and the signature is checked with the caller's
 * public key. Only a broken format throws; a bad signature comes back as a false flag, so callers
 * can report the two failures differently.
 */
package com.company.product.api.licensing;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

import org.apache.commons.codec.binary.Base64;

/**
 * Reads signed content: Base64 text of a 4-byte big-endian payload length, the payload, then the
 * SHA256withRSA signature of the payload made with the issuer's private key.
 */
public final class SigningUtils {

    public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private SigningUtils() {
    }

    /**
     * Returns whether the signature matches the public key, and the payload. Content that is not
     * in the signed form throws.
     */
    public static Pair<Boolean, byte[]> extractBytes(byte[] signedContent, PublicKey publicKey) throws IOException, GeneralSecurityException {
        // Whitespace around the text, such as a trailing newline in a license file, is dropped
        // before decoding.
        String text = new String(signedContent, StandardCharsets.US_ASCII).trim();
        if (!Base64.isBase64(text)) {
            throw new IOException("content is not in the signed form");
        }
        byte[] raw = Base64.decodeBase64(text);
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw))) {
            int length = in.readInt();
            // Rejects a length that is negative or longer than what follows the 4-byte header.
            // Input shorter than 4 bytes has already failed in readInt with EOFException.
            if (length < 0 || length > raw.length - 4) {
                throw new IOException("content is not in the signed form");
            }
            byte[] payload = new byte[length];
            in.readFully(payload);
            // The signature is whatever follows the payload: 300 decoded bytes with length 44
            // leave 300 − 4 − 44 = 252 signature bytes.
            byte[] signatureBytes = new byte[raw.length - 4 - length];
            in.readFully(signatureBytes);

            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(publicKey);
            signature.update(payload);
            // An empty signature is invalid without calling verify; a malformed one can also make
            // verify throw SignatureException.
            boolean valid = signatureBytes.length > 0 && signature.verify(signatureBytes);
            return new ImmutablePair<>(valid, payload);
        }
    }
}
