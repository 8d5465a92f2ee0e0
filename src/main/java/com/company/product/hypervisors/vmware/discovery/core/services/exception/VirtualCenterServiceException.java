/*
 * Gives vCenter operations their own subtype of GenericServiceException. Each of the four
 * constructors passes its message and cause straight to the parent, so the class holds no state of
 * its own and only adds a type that callers can catch separately.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Wraps any failure of the VMware VirtualCenter service so its callers handle a single exception type; the cause keeps the original error.
 */
public class VirtualCenterServiceException extends GenericServiceException {
    public VirtualCenterServiceException() {
    }

    public VirtualCenterServiceException(String message) {
        super(message);
    }

    public VirtualCenterServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VirtualCenterServiceException(Throwable cause) {
        super(cause);
    }
}
