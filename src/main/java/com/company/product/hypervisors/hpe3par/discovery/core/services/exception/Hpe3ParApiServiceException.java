/*
 * Service exception with the four usual constructors, each passing its message and cause straight
 * to GenericServiceException.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

public class Hpe3ParApiServiceException extends GenericServiceException{

    public Hpe3ParApiServiceException() {
        super();
    }

    public Hpe3ParApiServiceException(String message) {
        super(message);
    }

    public Hpe3ParApiServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public Hpe3ParApiServiceException(Throwable cause) {
        super(cause);
    }
}
