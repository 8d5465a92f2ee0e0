/*
 * Subtype of GenericServiceException whose four constructors forward message and cause unchanged.
 * HypervIdentificationService wraps each of its failures in it, so handlers for the parent type
 * also catch these.
 */
package com.company.product.hypervisors.hyperv.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class HypervDiscoveryServiceException extends GenericServiceException {

    public HypervDiscoveryServiceException() {
        super();
    }

    public HypervDiscoveryServiceException(String message) {
        super(message);
    }

    public HypervDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public HypervDiscoveryServiceException(Throwable cause) {
        super(cause);
    }

}
