/*
 * Checked exception of the message notification calls; its four constructors hand message and
 * cause straight to Exception, so it adds no state of its own.
 */
package com.company.product.api.services.notification.message;

/**
 * Thrown by the remote API of message notifications.
 */
@SuppressWarnings("serial")
public class MessageNotificationManagementException extends Exception {
    public MessageNotificationManagementException() {
    }

    public MessageNotificationManagementException(String message) {
        super(message);
    }

    public MessageNotificationManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public MessageNotificationManagementException(Throwable cause) {
        super(cause);
    }
}
