/*
 * Exception for the library's drives being busy. It has the usual four GenericServiceException
 * constructors and a silent flag, initially false, that is read through isSilent.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class TapeLibraryDrivesBusyException extends GenericServiceException {

    private boolean silent = false;

    public boolean isSilent() {
        return silent;
    }

    /**
     * Returns this rather than void, so the flag can be set inline where the exception is created.
     */
    public TapeLibraryDrivesBusyException setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public TapeLibraryDrivesBusyException() {
    }


    public TapeLibraryDrivesBusyException(String message) {
        super(message);
    }


    public TapeLibraryDrivesBusyException(String message, Throwable cause) {
        super(message, cause);

    }


    public TapeLibraryDrivesBusyException(Throwable cause) {
        super(cause);

    }

}
