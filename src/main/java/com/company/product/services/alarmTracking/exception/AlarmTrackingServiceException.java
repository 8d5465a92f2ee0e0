/*
 * Carries failures of the alarm tracking service; each constructor hands its message and cause
 * unchanged to GenericServiceException, and the no-argument one calls the superclass default
 * constructor.
 */
package com.company.product.services.alarmTracking.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Checked exception of AlarmTrackingService.
 */
public class AlarmTrackingServiceException extends GenericServiceException {
    public AlarmTrackingServiceException() {
    }

    public AlarmTrackingServiceException(String message) {
        super(message);
    }

    public AlarmTrackingServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AlarmTrackingServiceException(Throwable cause) {
        super(cause);
    }
}
