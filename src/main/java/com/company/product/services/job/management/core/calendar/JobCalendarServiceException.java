/*
 * Gives callers of the calendar methods one exception type to catch; those methods build it from
 * the caught Throwable, so the original error stays reachable as its cause.
 */
package com.company.product.services.job.management.core.calendar;

import com.company.product.api.plugin.misc.GenericException;

/**
 * Wrapper thrown by JobCalendarService for any failure while building events.
 */
public class JobCalendarServiceException extends GenericException {

    /**
     * With no arguments, the superclass's no-argument constructor runs implicitly.
     */
    public JobCalendarServiceException() {
    }

    public JobCalendarServiceException(String message) {
        super(message);
    }

    public JobCalendarServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public JobCalendarServiceException(Throwable cause) {
        super(cause);
    }
}
