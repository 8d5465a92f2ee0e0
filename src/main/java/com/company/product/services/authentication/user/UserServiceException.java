/*
 * The checked GenericServiceException subtype in which UserService wraps every failure. The
 * constructors just hand the message and cause to the superclass.
 */
package com.company.product.services.authentication.user;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service exception for the user service.
 */
public class UserServiceException extends GenericServiceException {
    public UserServiceException() {
    }

    public UserServiceException(String message) {
        super(message);
    }

    public UserServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public UserServiceException(Throwable cause) {
        super(cause);
    }
}
