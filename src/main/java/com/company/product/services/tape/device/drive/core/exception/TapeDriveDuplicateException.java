/*
 * Subclass of the generic service exception with no state of its own; all four constructors pass
 * the message and cause straight to the superclass, so only its type differs.
 */
package com.company.product.services.tape.device.drive.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class TapeDriveDuplicateException extends GenericServiceException {
    public TapeDriveDuplicateException() {
    }

    public TapeDriveDuplicateException(String message) {
        super(message);
    }

    public TapeDriveDuplicateException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeDriveDuplicateException(Throwable cause) {
        super(cause);
    }
}
