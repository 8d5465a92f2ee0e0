/*
 * Gives discovery operations their own subtype of GenericServiceException. Each of the four
 * constructors forwards its message and cause unchanged to the parent, so the class holds no state
 * of its own and only adds a type that callers can catch.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Wraps any failure of the VMware discovery service so its callers handle a single exception type; the cause keeps the original error.
 */
public class VmwareDiscoveryServiceException extends GenericServiceException {
    public VmwareDiscoveryServiceException() {
    }

    public VmwareDiscoveryServiceException(String message) {
        super(message);
    }

    public VmwareDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VmwareDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
