/*
 * Checked exception for package storage failures. The service throws it with a localized message
 * or wraps any other error as its cause, and each constructor only passes its arguments to
 * Exception.
 */
package com.company.product.services.transporter.storage;

public class PackageStorageException extends Exception {
    public PackageStorageException() {
    }

    public PackageStorageException(String message) {
        super(message);
    }

    public PackageStorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public PackageStorageException(Throwable cause) {
        super(cause);
    }

    public PackageStorageException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
