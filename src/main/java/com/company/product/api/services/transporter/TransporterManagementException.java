/*
 * A checked exception for transporter calls; its four constructors mirror those of Exception, so a
 * caller can pass a message, a cause, both or neither.
 */
package com.company.product.api.services.transporter;

/**
 * Thrown by the remote API of transporters.
 */
@SuppressWarnings("serial")
public class TransporterManagementException extends Exception {
    public TransporterManagementException() {
    }

    public TransporterManagementException(String message) {
        super(message);
    }

    public TransporterManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransporterManagementException(Throwable cause) {
        super(cause);
    }
}
