/*
 * Exception that the support bundle operations throw, with constructors for no argument, a
 * message, a message and cause, or a cause; both operations wrap every failure in it through the
 * cause constructor.
 */
package com.company.product.services.support.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service exception for support bundles.
 */
public class SupportServiceException extends GenericServiceException {
    public SupportServiceException() {
    }

    public SupportServiceException(String message) {
        super(message);
    }

    public SupportServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SupportServiceException(Throwable cause) {
        super(cause);
    }
}
