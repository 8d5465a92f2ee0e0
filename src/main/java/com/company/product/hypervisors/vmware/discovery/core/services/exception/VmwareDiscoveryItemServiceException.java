/*
 * Gives discovery item operations their own subtype of GenericServiceException. The four
 * constructors only pass the message and cause up to the parent, so the class adds no state; it
 * exists only as a distinct type that a catch block can match.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Wraps any failure of the VMware discovery item service so its callers handle a single exception type; the cause keeps the original error.
 */
public class VmwareDiscoveryItemServiceException extends GenericServiceException {
    public VmwareDiscoveryItemServiceException() {
    }

    public VmwareDiscoveryItemServiceException(String message) {
        super(message);
    }

    public VmwareDiscoveryItemServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VmwareDiscoveryItemServiceException(Throwable cause) {
        super(cause);
    }
}
