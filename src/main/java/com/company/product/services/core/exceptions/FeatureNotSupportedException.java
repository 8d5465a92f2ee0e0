/*
 * Unchecked exception that also records whether retrying the failed work might succeed.
 */
package com.company.product.services.core.exceptions;

/**
 * Thrown where a value, type or mode reaches code that has no branch for it.
 */
public class FeatureNotSupportedException extends RuntimeException {

    /**
     * Whether the work that failed may succeed when run again (false unless told).
     */
    private final boolean canRetry;

    public FeatureNotSupportedException() {
        super();
        this.canRetry = false;
    }

    public FeatureNotSupportedException(String message) {
        super(message);
        this.canRetry = false;
    }

    /**
     * The only constructor that takes canRetry from the caller; every other one fixes it at false.
     */
    public FeatureNotSupportedException(String message, boolean canRetry) {
        super(message);
        this.canRetry = canRetry;
    }

    public FeatureNotSupportedException(String message, Throwable cause) {
        super(message, cause);
        this.canRetry = false;
    }

    public FeatureNotSupportedException(Throwable cause) {
        super(cause);
        this.canRetry = false;
    }

    /**
     * Reports the flag set at construction; it can't change afterwards because the field is final.
     */
    public boolean isCanRetry() {
        return canRetry;
    }
}
