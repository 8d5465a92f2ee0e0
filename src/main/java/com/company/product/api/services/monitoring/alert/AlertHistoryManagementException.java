/*
 * Checked exception for failures in the alert history remote API; each of its four constructors
 * passes the message and cause unchanged to Exception.
 */
package com.company.product.api.services.monitoring.alert;

/**
 * Thrown by the remote API of the alert history.
 */
@SuppressWarnings("serial")
public class AlertHistoryManagementException extends Exception {
    public AlertHistoryManagementException() {
    }

    public AlertHistoryManagementException(String message) {
        super(message);
    }

    public AlertHistoryManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public AlertHistoryManagementException(Throwable cause) {
        super(cause);
    }
}
