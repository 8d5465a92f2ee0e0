package com.company.product.hypervisors.s3compatible.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown when something goes wrong with S3Compatible Discovery
 *
 */

public class S3CompatibleDiscoveryServiceException extends GenericServiceException {

    /**
     * Only a cause can be supplied, so every instance wraps an underlying failure.
     */
    public S3CompatibleDiscoveryServiceException(Throwable cause) {
        super(cause);
    }

}
