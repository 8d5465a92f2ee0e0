/*
 * Checked exception that ReIpService uses to wrap any failure, with the standard Exception
 * constructors.
 */
package com.company.product.services.job.reip.core;

public class ReIpServiceException extends Exception {
    public ReIpServiceException() {
    }

    public ReIpServiceException(String message) {
        super(message);
    }

    public ReIpServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * ReIpService uses this form, so the message becomes the cause's toString.
     */
    public ReIpServiceException(Throwable cause) {
        super(cause);
    }

    public ReIpServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
