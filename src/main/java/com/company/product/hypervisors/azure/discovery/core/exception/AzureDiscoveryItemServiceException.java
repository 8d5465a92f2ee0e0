/*
 * Service exception for discovery item failures. It holds no extra state and passes each of its
 * four constructor forms (empty, message, message and cause, cause) straight to
 * GenericServiceException.
 */
package com.company.product.hypervisors.azure.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class AzureDiscoveryItemServiceException extends GenericServiceException {
    public AzureDiscoveryItemServiceException() {
    }

    public AzureDiscoveryItemServiceException(String message) {
        super(message);
    }

    public AzureDiscoveryItemServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AzureDiscoveryItemServiceException(Throwable cause) {
        super(cause);
    }
}
