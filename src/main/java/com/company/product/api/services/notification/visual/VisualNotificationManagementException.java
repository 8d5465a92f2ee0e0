/*
 * Checked exception of the visual notification call; the four constructors only forward message
 * and cause to Exception and add no fields, so callers catch or declare it.
 */
package com.company.product.api.services.notification.visual;

/**
 * Thrown by the remote API of visual notifications.
 */
@SuppressWarnings("serial")
public class VisualNotificationManagementException extends Exception {
    public VisualNotificationManagementException() {
    }

    public VisualNotificationManagementException(String message) {
        super(message);
    }

    public VisualNotificationManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public VisualNotificationManagementException(Throwable cause) {
        super(cause);
    }
}
