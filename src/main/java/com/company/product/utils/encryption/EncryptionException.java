/*
 * Checked exception for failed encryption or decryption, carrying either its own message or the
 * underlying cause.
 */
package com.company.product.utils.encryption;

/**
 * Thrown when data can't be encrypted or decrypted (wrong password, damaged data).
 */
public class EncryptionException extends Exception {

    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
