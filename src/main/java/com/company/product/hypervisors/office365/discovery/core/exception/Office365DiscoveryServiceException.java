/*
 * A GenericServiceException subtype that marks errors raised by the discovery service. Callers can
 * catch it separately. Its four constructors pass message and cause unchanged to the superclass.
 */
package com.company.product.hypervisors.office365.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class Office365DiscoveryServiceException extends GenericServiceException {
    public Office365DiscoveryServiceException() {
        super();
    }

    public Office365DiscoveryServiceException(String message) {
        super(message);
    }

    public Office365DiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public Office365DiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
