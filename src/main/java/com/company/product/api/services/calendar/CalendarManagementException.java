/*
 * Checked exception for the calendar API, with the four usual Exception constructors: none,
 * message, message with cause, and cause alone.
 */
package com.company.product.api.services.calendar;

/**
 * Thrown by the remote API of the calendar.
 */
@SuppressWarnings("serial")
public class CalendarManagementException extends Exception {
    public CalendarManagementException() {
    }

    public CalendarManagementException(String message) {
        super(message);
    }

    public CalendarManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public CalendarManagementException(Throwable cause) {
        super(cause);
    }
}
