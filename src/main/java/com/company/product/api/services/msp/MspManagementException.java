/*
 * Checked exception for failures in the MSP connection remote API; each constructor passes the
 * message and cause unchanged to Exception.
 */
package com.company.product.api.services.msp;

/**
 * Thrown by the remote API of the MSP connection.
 */
@SuppressWarnings("serial")
public class MspManagementException extends Exception {
    public MspManagementException() {
    }

    public MspManagementException(String message) {
        super(message);
    }

    public MspManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public MspManagementException(Throwable cause) {
        super(cause);
    }
}
