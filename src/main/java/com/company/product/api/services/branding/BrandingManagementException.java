/*
 * Checked exception for the branding API. Its four constructors mirror those of Exception, so
 * callers can pass a message, a cause, both or neither.
 */
package com.company.product.api.services.branding;

/**
 * Thrown by the remote API of branding.
 */
@SuppressWarnings("serial")
public class BrandingManagementException extends Exception {
    public BrandingManagementException() {
    }

    public BrandingManagementException(String message) {
        super(message);
    }

    public BrandingManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public BrandingManagementException(Throwable cause) {
        super(cause);
    }
}
