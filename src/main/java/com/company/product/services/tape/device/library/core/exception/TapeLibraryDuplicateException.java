/*
 * Exception for a duplicate tape library. It holds no extra state and only forwards a message, a
 * cause, both, or nothing to GenericServiceException.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class TapeLibraryDuplicateException extends GenericServiceException {


    public TapeLibraryDuplicateException() {
    }


    public TapeLibraryDuplicateException(String message) {
        super(message);
    }


    public TapeLibraryDuplicateException(String message, Throwable cause) {
        super(message, cause);

    }


    public TapeLibraryDuplicateException(Throwable cause) {
        super(cause);

    }
}
