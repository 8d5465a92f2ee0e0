/*
 * Checked exception for role management, built from a message, a cause, or both.
 */
package com.company.product.services.security.role.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Service exception for role management.
 */
public class RoleServiceException extends GenericServiceException {
    public RoleServiceException() {
    }

    public RoleServiceException(String message) {
        super(message);
    }

    public RoleServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Wraps an unexpected failure as the cause.
     */
    public RoleServiceException(Throwable cause) {
        super(cause);
    }
}
