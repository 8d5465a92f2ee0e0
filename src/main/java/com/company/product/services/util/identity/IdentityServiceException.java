/*
 * Service exception for the identity area. Its four constructors hand message and cause straight
 * to GenericServiceException.
 */
package com.company.product.services.util.identity;

import com.company.product.services.core.service.GenericServiceException;

public class IdentityServiceException extends GenericServiceException {

    public IdentityServiceException() {
    }

    public IdentityServiceException(String message) {
        super(message);
    }

    public IdentityServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public IdentityServiceException(Throwable cause) {
        super(cause);
    }
}
