/*
 * GenericServiceException subtype for catching discovery item failures separately from other
 * service errors. Every constructor forwards its message and cause unchanged to the parent.
 */
package com.company.product.hypervisors.wasabi.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class WasabiDiscoveryItemServiceException extends GenericServiceException {
    public WasabiDiscoveryItemServiceException() {
    }

    public WasabiDiscoveryItemServiceException(String message) {
        super(message);
    }

    public WasabiDiscoveryItemServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public WasabiDiscoveryItemServiceException(Throwable cause) {
        super(cause);
    }
}
