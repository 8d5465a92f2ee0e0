/*
 * Unchecked exception for a licensing property value that is not licensed; each constructor only
 * forwards its arguments to RuntimeException.
 */
package com.company.product.services.licensing.core.exception;

/**
 * Indicates that the desired value of a licensing property is not licensed.
 */
public class PropertyValueNotLicensed extends RuntimeException {
    public PropertyValueNotLicensed() {
    }

    public PropertyValueNotLicensed(String message) {
        super(message);
    }

    public PropertyValueNotLicensed(String message, Throwable cause) {
        super(message, cause);
    }

    public PropertyValueNotLicensed(Throwable cause) {
        super(cause);
    }

    /**
     * When false, the flags stop suppressed exceptions from being recorded or the stack trace from
     * being filled in.
     */
    public PropertyValueNotLicensed(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
