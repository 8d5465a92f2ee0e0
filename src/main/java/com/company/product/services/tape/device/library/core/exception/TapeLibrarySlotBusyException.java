/*
 * Exception for a busy library slot. It extends GenericServiceException with four constructor
 * forms and a silent flag that is false until set.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class TapeLibrarySlotBusyException extends GenericServiceException {

    private boolean silent = false;

    public boolean isSilent() {
        return silent;
    }

    /**
     * Chainable setter: it returns the exception itself so it can be thrown right after the flag
     * is set.
     */
    public TapeLibrarySlotBusyException setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public TapeLibrarySlotBusyException() {
    }


    public TapeLibrarySlotBusyException(String message) {
        super(message);
    }


    public TapeLibrarySlotBusyException(String message, Throwable cause) {
        super(message, cause);

    }


    public TapeLibrarySlotBusyException(Throwable cause) {
        super(cause);

    }

}
