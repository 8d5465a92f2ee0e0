/*
 * Exception type for failures of the host service. Each of the four constructors only forwards its
 * message, its cause or both to GenericServiceException, so formatting and cause handling come
 * from that superclass.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Wraps any failure of the vCloud HostService so its callers handle a single exception type; the cause keeps the original error.
 */
public class HostServiceException extends GenericServiceException {
    public HostServiceException() {
    }

    public HostServiceException(String message) {
        super(message);
    }

    public HostServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public HostServiceException(Throwable cause) {
        super(cause);
    }
}
