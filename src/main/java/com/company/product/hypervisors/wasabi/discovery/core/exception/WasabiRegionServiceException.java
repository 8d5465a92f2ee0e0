/*
 * GenericServiceException subtype that lets region failures be caught on their own. Each
 * constructor passes its message and cause directly to the parent.
 */
package com.company.product.hypervisors.wasabi.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class WasabiRegionServiceException extends GenericServiceException {
    public WasabiRegionServiceException() {
    }

    public WasabiRegionServiceException(String message) {
        super(message);
    }

    public WasabiRegionServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public WasabiRegionServiceException(Throwable cause) {
        super(cause);
    }
}
