/*
 * Checked exception thrown by ActivityJobRunService, with the standard constructors that pass a
 * message, a cause, or both to Exception.
 */
package com.company.product.services.activity.core.integration.job.service;

public class ActivityJobRunServiceException extends Exception {
    public ActivityJobRunServiceException() {
    }

    public ActivityJobRunServiceException(String message) {
        super(message);
    }

    public ActivityJobRunServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivityJobRunServiceException(Throwable cause) {
        // With only a cause, the message becomes the cause's toString(); this is the form the
        // service uses to wrap every failure.
        super(cause);
    }

    public ActivityJobRunServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
