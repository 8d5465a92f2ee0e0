/*
 * A checked exception that ActivityRecoveryService throws for every failure, usually with the
 * original failure as its cause.
 */
package com.company.product.services.activity.core.integration.recovery.service;

/**
 * Failure of the recovery activity service.
 */
public class ActivityRecoveryServiceException extends Exception {
    public ActivityRecoveryServiceException() {
    }

    public ActivityRecoveryServiceException(String message) {
        super(message);
    }

    public ActivityRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The service uses this form, so callers reach the original failure through getCause.
     */
    public ActivityRecoveryServiceException(Throwable cause) {
        super(cause);
    }
}
