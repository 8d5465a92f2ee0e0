/*
 * Tape subclass of GenericServiceException that only forwards a message, and optionally a cause,
 * to its parent.
 */
package com.company.product.services.tape.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class TapeGenericServiceException extends GenericServiceException {
    public TapeGenericServiceException(String message) {
        super(message);
    }
    public TapeGenericServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
