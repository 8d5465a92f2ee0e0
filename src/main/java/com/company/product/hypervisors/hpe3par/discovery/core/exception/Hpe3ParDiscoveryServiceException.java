/*
 * A service-level exception whose four constructors only forward the message and cause to
 * GenericServiceException, so whether it is checked depends on that parent.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class Hpe3ParDiscoveryServiceException extends GenericServiceException {

    public Hpe3ParDiscoveryServiceException() {
        super();
    }

    public Hpe3ParDiscoveryServiceException(final String message) {
        super(message);
    }

    public Hpe3ParDiscoveryServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public Hpe3ParDiscoveryServiceException(final Throwable cause) {
        super(cause);
    }
}
