/*
 * Service exception for discovery item operations; each constructor only forwards its message or
 * cause to GenericServiceException.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

public class Hpe3ParDiscoveryItemServiceException extends GenericServiceException {

    public Hpe3ParDiscoveryItemServiceException() {
        super();
    }

    public Hpe3ParDiscoveryItemServiceException(String message) {
        super(message);
    }

    public Hpe3ParDiscoveryItemServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public Hpe3ParDiscoveryItemServiceException(Throwable cause) {
        super(cause);
    }
}
