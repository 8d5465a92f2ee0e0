/*
 * Checked exception of doReboot; the constructors forward message and cause to Exception and add
 * no fields of their own.
 */
package com.company.product.api.services.reboot;

/**
 * Thrown by the remote API of reboot.
 */
@SuppressWarnings("serial")
public class RebootManagementException extends Exception {
    public RebootManagementException() {
    }

    public RebootManagementException(String message) {
        super(message);
    }

    public RebootManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public RebootManagementException(Throwable cause) {
        super(cause);
    }
}
