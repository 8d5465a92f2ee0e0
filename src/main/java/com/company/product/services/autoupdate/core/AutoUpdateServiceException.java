/*
 * Exception for automatic update failures; each constructor hands its arguments to the
 * GenericServiceException constructor with the same parameters.
 */
package com.company.product.services.autoupdate.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service exception for automatic updates.
 */
public class AutoUpdateServiceException extends GenericServiceException {
    /**
     * Calls the superclass's no-argument constructor implicitly.
     */
    public AutoUpdateServiceException() {
    }

    public AutoUpdateServiceException(String message) {
        super(message);
    }

    public AutoUpdateServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AutoUpdateServiceException(Throwable cause) {
        super(cause);
    }
}
