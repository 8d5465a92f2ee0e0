/*
 * Unchecked exception for a feature that is not licensed; each constructor only passes its
 * arguments to RuntimeException.
 */
package com.company.product.services.licensing.core.exception;

/**
 * Indicates that a feature is not licensed.
 */
public class FeatureNotLicensed extends RuntimeException {
    public FeatureNotLicensed() {
    }

    public FeatureNotLicensed(String message) {
        super(message);
    }

    public FeatureNotLicensed(String message, Throwable cause) {
        super(message, cause);
    }

    public FeatureNotLicensed(Throwable cause) {
        super(cause);
    }

    /**
     * The two flags go to Throwable, turning off suppressed-exception recording or a writable
     * stack trace when false.
     */
    public FeatureNotLicensed(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
