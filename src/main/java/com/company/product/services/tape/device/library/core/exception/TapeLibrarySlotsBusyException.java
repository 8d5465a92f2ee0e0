/*
 * Exception for the library's slots being busy. It has the standard four GenericServiceException
 * constructors and a silent flag, false by default, exposed through isSilent.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class TapeLibrarySlotsBusyException extends GenericServiceException {

    private boolean silent = false;

    public boolean isSilent() {
        return silent;
    }

    /**
     * Returning this lets one expression both set the flag and yield the exception to throw.
     */
    public TapeLibrarySlotsBusyException setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public TapeLibrarySlotsBusyException() {
    }


    public TapeLibrarySlotsBusyException(String message) {
        super(message);
    }


    public TapeLibrarySlotsBusyException(String message, Throwable cause) {
        super(message, cause);

    }


    public TapeLibrarySlotsBusyException(Throwable cause) {
        super(cause);

    }

}
