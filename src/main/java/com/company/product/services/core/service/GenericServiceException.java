/*
 * Checked root of service failures. Its constructors mirror Exception's, so subtypes pass message
 * and cause through unchanged and callers can catch every service's failure at once.
 */
package com.company.product.services.core.service;

/**
 * Base of the checked exception that each service throws (one subtype per service).
 */
public class GenericServiceException extends Exception {

    public GenericServiceException() {
        super();
    }

    public GenericServiceException(String message) {
        super(message);
    }

    public GenericServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public GenericServiceException(Throwable cause) {
        super(cause);
    }
}
