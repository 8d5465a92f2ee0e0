/*
 * A service exception for the external database module; its four constructors only pass a message
 * and a cause, in the usual combinations, to GenericServiceException.
 */
package com.company.product.services.externaldatabase.core;

import com.company.product.services.core.service.GenericServiceException;

public class ExternalDatabaseServiceException extends GenericServiceException {
    public ExternalDatabaseServiceException() {
    }

    public ExternalDatabaseServiceException(String message) {
        super(message);
    }

    public ExternalDatabaseServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExternalDatabaseServiceException(Throwable cause) {
        super(cause);
    }
}
