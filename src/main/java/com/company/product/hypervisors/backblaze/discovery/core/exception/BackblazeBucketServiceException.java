/*
 * Service exception for bucket operations that only wraps a cause, handing it unchanged to
 * GenericServiceException.
 */
package com.company.product.hypervisors.backblaze.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class BackblazeBucketServiceException extends GenericServiceException {

    public BackblazeBucketServiceException(Throwable bvsfe) {
        super(bvsfe);
    }

}
