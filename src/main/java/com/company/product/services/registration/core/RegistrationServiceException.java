package com.company.product.services.registration.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service exception for product registration.
 */
public class RegistrationServiceException extends GenericServiceException {
    public RegistrationServiceException() {
    }

    public RegistrationServiceException(String message) {
        super(message);
    }

    public RegistrationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public RegistrationServiceException(Throwable cause) {
        super(cause);
    }
}
