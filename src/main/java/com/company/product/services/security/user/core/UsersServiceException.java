/*
 * Checked exception for user management; UsersService wraps any failure in it.
 */
package com.company.product.services.security.user.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service exception for user management.
 */
public class UsersServiceException extends GenericServiceException {
    public UsersServiceException() {
    }

    public UsersServiceException(String message) {
        super(message);
    }

    public UsersServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Wraps an unexpected failure as the cause.
     */
    public UsersServiceException(Throwable cause) {
        super(cause);
    }
}
