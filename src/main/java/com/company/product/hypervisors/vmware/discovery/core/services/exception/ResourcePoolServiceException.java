/*
 * Gives resource pool operations their own subtype of GenericServiceException. Each of the four
 * constructors hands its message and cause unchanged to the parent, so the class holds no state of
 * its own and only adds a type that callers can catch separately.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Wraps any failure of the VMware ResourcePool service so its callers handle a single exception type; the cause keeps the original error.
 */
public class ResourcePoolServiceException extends GenericServiceException {
    public ResourcePoolServiceException() {
    }

    public ResourcePoolServiceException(String message) {
        super(message);
    }

    public ResourcePoolServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResourcePoolServiceException(Throwable cause) {
        super(cause);
    }
}
