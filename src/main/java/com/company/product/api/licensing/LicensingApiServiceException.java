/*
 * Checked exception for license reading and writing; callers of LicensingApiService get either a
 * localized message, a wrapped cause, or both, through the four constructors.
 */
package com.company.product.api.licensing;

/**
 * Thrown when a license cannot be read or written.
 */
@SuppressWarnings("serial")
public class LicensingApiServiceException extends Exception {
    public LicensingApiServiceException() {
    }

    public LicensingApiServiceException(String message) {
        super(message);
    }

    public LicensingApiServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicensingApiServiceException(Throwable cause) {
        super(cause);
    }
}
