/*
 * Service exception for discovery operations that only wraps a cause, handing it unchanged to
 * GenericServiceException.
 */
package com.company.product.hypervisors.backblaze.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class BackblazeDiscoveryServiceException extends GenericServiceException {

    public BackblazeDiscoveryServiceException(Throwable t) {
        super(t);
    }
}
