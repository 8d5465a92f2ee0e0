/*
 * Service exception for the lock area. Its four constructors pass message and cause straight to
 * GenericServiceException.
 */
package com.company.product.services.util.lock;

import com.company.product.services.core.service.GenericServiceException;

public class LockServiceException extends GenericServiceException {

    public LockServiceException() {
    }

    public LockServiceException(String message) {
        super(message);
    }

    public LockServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public LockServiceException(Throwable cause) {
        super(cause);
    }
}
