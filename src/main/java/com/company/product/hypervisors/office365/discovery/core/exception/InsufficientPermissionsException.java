/*
 * A distinct GenericServiceException subtype that callers can catch apart from other service
 * errors. Each constructor passes its message and cause unchanged to the superclass.
 */
package com.company.product.hypervisors.office365.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class InsufficientPermissionsException extends GenericServiceException {
    public InsufficientPermissionsException() {
        super();
    }

    public InsufficientPermissionsException(String message) {
        super(message);
    }

    public InsufficientPermissionsException(String message, Throwable cause) {
        super(message, cause);
    }

    public InsufficientPermissionsException(Throwable cause) {
        super(cause);
    }
}
