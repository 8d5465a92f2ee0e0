/*
 * Checked exception wrapping every failure of ActivityBmrService. It extends Exception directly,
 * and the integration wraps it again as the cause of an ActivityServiceException.
 */
package com.company.product.services.activity.core.integration.bmr.service;

/**
 * Failure of the bmr activity service.
 */
public class ActivityBmrServiceException extends Exception {
    public ActivityBmrServiceException() {
    }

    public ActivityBmrServiceException(String message) {
        super(message);
    }

    public ActivityBmrServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivityBmrServiceException(Throwable cause) {
        super(cause);
    }
}
