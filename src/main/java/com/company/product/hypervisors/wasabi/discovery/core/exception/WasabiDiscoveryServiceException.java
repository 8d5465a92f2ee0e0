/*
 * GenericServiceException subtype that keeps discovery failures distinguishable from other service
 * errors. All four constructors just forward the message and cause to the parent.
 */
package com.company.product.hypervisors.wasabi.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class WasabiDiscoveryServiceException extends GenericServiceException {
    public WasabiDiscoveryServiceException() {
    }

    public WasabiDiscoveryServiceException(String message) {
        super(message);
    }

    public WasabiDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public WasabiDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
