/*
 * Checked exception for the events and alarms API. Its four constructors hand a message, a cause,
 * both or neither straight to Exception.
 */
package com.company.product.api.services.event;

/**
 * Thrown by the remote API of events and alarms.
 */
@SuppressWarnings("serial")
public class EventManagementException extends Exception {
    public EventManagementException() {
    }

    public EventManagementException(String message) {
        super(message);
    }

    public EventManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public EventManagementException(Throwable cause) {
        super(cause);
    }
}
