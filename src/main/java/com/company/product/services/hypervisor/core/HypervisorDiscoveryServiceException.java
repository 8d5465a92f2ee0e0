/*
 * Signals failures of the hypervisor discovery service as a GenericServiceException subtype. Each
 * of the four constructors hands its message and cause unchanged to the parent.
 */
package com.company.product.services.hypervisor.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Error type of the hypervisor discovery service.
 */
public class HypervisorDiscoveryServiceException extends GenericServiceException {

    public HypervisorDiscoveryServiceException() {
        super();
    }

    public HypervisorDiscoveryServiceException(String message) {
        super(message);
    }

    public HypervisorDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public HypervisorDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
