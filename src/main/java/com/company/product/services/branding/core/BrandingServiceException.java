/*
 * Exception type for the branding code. Each constructor passes its message and cause straight to
 * GenericServiceException, and the no-argument constructor passes nothing.
 */
package com.company.product.services.branding.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service exception for the branding code.
 */
public class BrandingServiceException extends GenericServiceException {
    public BrandingServiceException() {
    }

    public BrandingServiceException(String message) {
        super(message);
    }

    public BrandingServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public BrandingServiceException(Throwable cause) {
        super(cause);
    }
}
