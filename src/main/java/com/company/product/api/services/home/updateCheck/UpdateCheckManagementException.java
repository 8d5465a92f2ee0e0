/*
 * Checked exception, as it extends Exception rather than RuntimeException. The constructors
 * forward to the matching Exception constructors, so the no-argument form leaves message and cause
 * null.
 */
package com.company.product.api.services.home.updateCheck;

/**
 * Thrown by the remote API of the update check.
 */
@SuppressWarnings("serial")
public class UpdateCheckManagementException extends Exception {
    public UpdateCheckManagementException() {
    }

    public UpdateCheckManagementException(String message) {
        super(message);
    }

    public UpdateCheckManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdateCheckManagementException(Throwable cause) {
        super(cause);
    }
}
