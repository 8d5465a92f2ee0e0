/*
 * Exception for a busy tape library changer, extending GenericServiceException with the same four
 * constructor forms. It adds a silent flag that stays false unless setSilent is called.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class TapeLibraryChangerBusyException extends GenericServiceException {

    private boolean silent = false;

    public boolean isSilent() {
        return silent;
    }

    /**
     * Fluent setter: it returns the same instance, so the flag can be set and the exception thrown
     * in one expression.
     */
    public TapeLibraryChangerBusyException setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public TapeLibraryChangerBusyException() {
    }


    public TapeLibraryChangerBusyException(String message) {
        super(message);
    }


    public TapeLibraryChangerBusyException(String message, Throwable cause) {
        super(message, cause);

    }


    public TapeLibraryChangerBusyException(Throwable cause) {
        super(cause);

    }

}
