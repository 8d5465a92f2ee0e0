/*
 * Gives authentication code its own GenericServiceException subtype. The four constructors only
 * pass a message and a cause on to the superclass, and the no-argument one passes nothing.
 */
package com.company.product.services.authentication.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service exception for authentication.
 */
public class AuthenticationServiceException extends GenericServiceException {
    public AuthenticationServiceException() {
    }

    public AuthenticationServiceException(String message) {
        super(message);
    }

    public AuthenticationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticationServiceException(Throwable cause) {
        super(cause);
    }
}
