/*
 * The error type declared by IctService's public methods; each constructor hands its message and
 * cause unchanged to GenericServiceException.
 */
package com.company.product.services.ict;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Error type of the infrastructure change tracking service.
 */
public class IctServiceException extends GenericServiceException {

    public IctServiceException() {
        super();
    }

    public IctServiceException(String message) {
        super(message);
    }

    public IctServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public IctServiceException(Throwable cause) {
        super(cause);
    }
}
