package com.company.product.hypervisors.s3compatible.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown when something goes wrong with S3Compatible Bucket
 *
 */

public class S3CompatibleBucketServiceException extends GenericServiceException {

    /**
     * Only a cause can be supplied, so every instance wraps an underlying failure.
     */
    public S3CompatibleBucketServiceException(Throwable cause) {
        super(cause);
    }

}
