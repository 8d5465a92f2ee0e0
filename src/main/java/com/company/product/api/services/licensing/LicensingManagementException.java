/*
 * Checked exception of the licensing API; its four constructors pass message and cause straight to
 * Exception, so callers must catch or declare it.
 */
package com.company.product.api.services.licensing;

/**
 * Thrown by the remote API of licensing.
 */
@SuppressWarnings("serial")
public class LicensingManagementException extends Exception {
    public LicensingManagementException() {
    }

    public LicensingManagementException(String message) {
        super(message);
    }

    public LicensingManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicensingManagementException(Throwable cause) {
        super(cause);
    }
}
