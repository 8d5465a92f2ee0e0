/*
 * Gives IOFilter operations their own subtype of GenericServiceException. Each constructor only
 * forwards its message and cause to the parent, so the class adds no state of its own and exists
 * only as a distinct type that callers can catch.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Wraps any failure of the VMware IOFilter service so its callers handle a single exception type; the cause keeps the original error.
 */
public class IOFilterServiceException extends GenericServiceException {
    public IOFilterServiceException() {
    }

    public IOFilterServiceException(String message) {
        super(message);
    }

    public IOFilterServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public IOFilterServiceException(Throwable cause) {
        super(cause);
    }
}
