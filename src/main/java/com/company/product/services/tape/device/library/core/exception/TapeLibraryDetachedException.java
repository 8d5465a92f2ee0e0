/*
 * Exception for a detached tape library. It adds no state of its own, only the four
 * GenericServiceException constructor forms: none, message, message with cause, and cause.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class TapeLibraryDetachedException extends GenericServiceException {


    public TapeLibraryDetachedException() {
    }


    public TapeLibraryDetachedException(String message) {
        super(message);
    }


    public TapeLibraryDetachedException(String message, Throwable cause) {
        super(message, cause);

    }


    public TapeLibraryDetachedException(Throwable cause) {
        super(cause);

    }
}
