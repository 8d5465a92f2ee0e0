/*
 * Service exception for region operations; its four constructors pass the message and cause
 * unchanged to GenericServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class RegionServiceException extends GenericServiceException {
    public RegionServiceException() {
        super();
    }

    public RegionServiceException(String message) {
        super(message);
    }

    public RegionServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public RegionServiceException(Throwable cause) {
        super(cause);
    }
}
