/*
 * Checked exception that refreshStorage declares, built either empty or around a wrapped cause.
 */
package com.company.product.services.storagesnapshot.exception;

public class StorageServiceException extends Exception{
    public StorageServiceException() {
    }

    public StorageServiceException(Throwable cause) {
        super(cause);
    }
}
