/*
 * Service exception for discovery item operations that only wraps a cause, handing it unchanged to
 * GenericServiceException.
 */
package com.company.product.hypervisors.backblaze.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class BackblazeDiscoveryItemServiceException extends GenericServiceException {

    public BackblazeDiscoveryItemServiceException(Throwable t) {
        super(t);
    }

}
