/*
 * Exception for item recovery service failures; each constructor hands its message and cause,
 * where given, straight to GenericServiceException.
 */
package com.company.product.services.flr.core;

import com.company.product.services.core.service.GenericServiceException;

public class ItemRecoveryServiceException extends GenericServiceException {
    public ItemRecoveryServiceException() {
        super();
    }

    public ItemRecoveryServiceException(String message) {
        super(message);
    }

    public ItemRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ItemRecoveryServiceException(Throwable cause) {
        super(cause);
    }
}
