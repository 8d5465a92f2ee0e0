/*
 * Checked exception for failures in the alert template remote API; each of its four constructors
 * passes the message and cause unchanged to Exception.
 */
package com.company.product.api.services.monitoring.alert;

/**
 * Thrown by the remote API of the alert templates.
 */
@SuppressWarnings("serial")
public class AlertTemplateManagementException extends Exception {
    public AlertTemplateManagementException() {
    }

    public AlertTemplateManagementException(String message) {
        super(message);
    }

    public AlertTemplateManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public AlertTemplateManagementException(Throwable cause) {
        super(cause);
    }
}
