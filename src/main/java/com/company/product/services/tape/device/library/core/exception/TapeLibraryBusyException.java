/*
 * Exception for a busy tape library, built on GenericServiceException. It offers constructors
 * taking nothing, a message, a message and cause, or a cause, plus a silent flag that starts
 * false.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class TapeLibraryBusyException extends GenericServiceException {

    private boolean silent = false;

    public boolean isSilent() {
        return silent;
    }

    /**
     * Returns this, so a throw site can write new TapeLibraryBusyException(msg).setSilent(true) in
     * one expression.
     */
    public TapeLibraryBusyException setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public TapeLibraryBusyException() {
    }


    public TapeLibraryBusyException(String message) {
        super(message);
    }


    public TapeLibraryBusyException(String message, Throwable cause) {
        super(message, cause);

    }


    public TapeLibraryBusyException(Throwable cause) {
        super(cause);

    }

}
