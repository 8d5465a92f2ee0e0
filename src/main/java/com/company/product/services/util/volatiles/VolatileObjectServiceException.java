/*
 * Adds no state or behaviour to GenericServiceException. Each of the four constructors passes its
 * message and cause, where given, unchanged to the matching superclass constructor, so callers can
 * catch this type on its own.
 */
package com.company.product.services.util.volatiles;

import com.company.product.services.core.service.GenericServiceException;

public class VolatileObjectServiceException extends GenericServiceException {

    public VolatileObjectServiceException() {
    }

    public VolatileObjectServiceException(String message) {
        super(message);
    }

    public VolatileObjectServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VolatileObjectServiceException(Throwable cause) {
        super(cause);
    }
}
