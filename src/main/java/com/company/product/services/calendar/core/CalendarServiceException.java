/*
 * Exception type for the calendar code. Each constructor passes its message and cause unchanged to
 * GenericServiceException, and the no-argument constructor passes nothing.
 */
package com.company.product.services.calendar.core;

import com.company.product.services.core.service.GenericServiceException;

public class CalendarServiceException extends GenericServiceException {

    public CalendarServiceException() {
    }

    public CalendarServiceException(String message) {
        super(message);
    }

    public CalendarServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public CalendarServiceException(Throwable cause) {
        super(cause);
    }
}
