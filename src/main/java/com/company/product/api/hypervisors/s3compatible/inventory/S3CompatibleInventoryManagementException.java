/*
 * A checked exception of the S3-compatible inventory API that offers the four standard Exception
 * constructors. Wrapping a cause keeps its stack trace for the caller, and the no-argument form
 * carries no message.
 */
package com.company.product.api.hypervisors.s3compatible.inventory;

/**
 * Thrown by the remote API of the S3-compatible inventory.
 */
@SuppressWarnings("serial")
public class S3CompatibleInventoryManagementException extends Exception {
    public S3CompatibleInventoryManagementException() {
    }

    public S3CompatibleInventoryManagementException(String message) {
        super(message);
    }

    public S3CompatibleInventoryManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public S3CompatibleInventoryManagementException(Throwable cause) {
        super(cause);
    }
}
