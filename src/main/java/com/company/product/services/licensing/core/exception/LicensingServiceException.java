/*
 * Checked exception for licensing service errors; each constructor hands its message and/or cause
 * straight to Exception, so callers must catch or declare it.
 */
package com.company.product.services.licensing.core.exception;

/**
 * Thrown in case of a licensing service error.
 */
@SuppressWarnings("serial")
public class LicensingServiceException extends Exception {
    public LicensingServiceException() {
        super();
    }

    public LicensingServiceException(final String message) {
        super(message);
    }

    public LicensingServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public LicensingServiceException(Throwable cause) {
        super(cause);
    }
}
