/*
 * Checked exception of item recovery sessions; the four constructors forward message and cause to
 * Exception unchanged and add no state of their own.
 */
package com.company.product.api.services.recovery;

/**
 * Thrown by the remote API of file and item recovery sessions.
 */
@SuppressWarnings("serial")
public class ItemRecoveryManagementException extends Exception {
    public ItemRecoveryManagementException() {
    }

    public ItemRecoveryManagementException(String message) {
        super(message);
    }

    public ItemRecoveryManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public ItemRecoveryManagementException(Throwable cause) {
        super(cause);
    }
}
