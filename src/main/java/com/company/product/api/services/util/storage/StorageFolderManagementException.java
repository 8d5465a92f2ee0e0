/*
 * A checked exception for storage folder calls; its four constructors mirror those of Exception,
 * so a caller can pass a message, a cause, both or neither.
 */
package com.company.product.api.services.util.storage;

/**
 * Thrown by the remote API of storage folders.
 */
@SuppressWarnings("serial")
public class StorageFolderManagementException extends Exception {
    public StorageFolderManagementException() {
    }

    public StorageFolderManagementException(String message) {
        super(message);
    }

    public StorageFolderManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public StorageFolderManagementException(Throwable cause) {
        super(cause);
    }
}
