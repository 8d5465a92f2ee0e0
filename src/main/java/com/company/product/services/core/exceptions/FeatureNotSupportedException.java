package com.company.product.services.core.exceptions;

/**
 * Thrown where a value, type or mode reaches code that has no branch for it.
 */
public class FeatureNotSupportedException extends RuntimeException {

    public FeatureNotSupportedException() {
        super();
    }

    public FeatureNotSupportedException(String message) {
        super(message);
    }

    public FeatureNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }

    public FeatureNotSupportedException(Throwable cause) {
        super(cause);
    }
}
