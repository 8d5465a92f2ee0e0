/*
 * Immutable pair of two strings, the encrypted data and a key, set once by the constructor;
 * nothing here validates or transforms them.
 */
package com.company.product.services.home.server.call;

public class EncryptDataChunkResponse {
    private String encryptedData;
    private String encryptionKey;

    public EncryptDataChunkResponse(String encryptedData, String encryptionKey) {
        this.encryptedData = encryptedData;
        this.encryptionKey = encryptionKey;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }
}
