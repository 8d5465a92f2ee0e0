/*
 * Service exception type for physical discovery; its four constructors mirror those of
 * GenericServiceException and add no state or behaviour of their own.
 */
package com.company.product.hypervisors.physical.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

public class PhysicalDiscoveryServiceException extends GenericServiceException {
    public PhysicalDiscoveryServiceException() {
    }

    public PhysicalDiscoveryServiceException(String message) {
        super(message);
    }

    public PhysicalDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PhysicalDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
