/*
 * Exception that PhysicalDiscoveryItemService throws in place of any Throwable its resolver and
 * alerter calls raise; the constructors only forward to GenericServiceException.
 */
package com.company.product.hypervisors.physical.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

public class PhysicalDiscoveryItemServiceException extends GenericServiceException {
    public PhysicalDiscoveryItemServiceException() {
    }

    public PhysicalDiscoveryItemServiceException(String message) {
        super(message);
    }

    public PhysicalDiscoveryItemServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The item service uses this form, keeping the caught Throwable as the cause.
     */
    public PhysicalDiscoveryItemServiceException(Throwable cause) {
        super(cause);
    }
}
