package com.company.product.hypervisors.s3compatible.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown when something goes wrong with Discovery Item
 *
 */

public class S3CompatibleDiscoveryItemServiceException extends GenericServiceException {

    /**
     * Only a cause can be supplied, so every instance wraps an underlying failure.
     */
    public S3CompatibleDiscoveryItemServiceException(Throwable cause) {
        super(cause);
    }

}
