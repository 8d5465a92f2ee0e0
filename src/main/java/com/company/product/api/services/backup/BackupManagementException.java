/*
 * Checked exception for backup calls. It offers the four common Exception constructors and passes
 * message and cause to the superclass; the empty constructor leaves both null.
 */
package com.company.product.api.services.backup;

/**
 * Thrown by the remote API of backup repositories, backup objects and savepoints.
 */
@SuppressWarnings("serial")
public class BackupManagementException extends Exception {
    public BackupManagementException() {
    }

    public BackupManagementException(String message) {
        super(message);
    }

    public BackupManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public BackupManagementException(Throwable cause) {
        super(cause);
    }
}
