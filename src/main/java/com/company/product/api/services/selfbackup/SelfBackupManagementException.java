/*
 * A checked exception for the self-backup remote API whose four constructors pass message and
 * cause straight to Exception. It declares no serialVersionUID, so the JVM computes one from the
 * class shape.
 */
package com.company.product.api.services.selfbackup;

/**
 * Thrown by the remote API of the management server's self-backup.
 */
@SuppressWarnings("serial")
public class SelfBackupManagementException extends Exception {
    public SelfBackupManagementException() {
    }

    public SelfBackupManagementException(String message) {
        super(message);
    }

    public SelfBackupManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public SelfBackupManagementException(Throwable cause) {
        super(cause);
    }
}
