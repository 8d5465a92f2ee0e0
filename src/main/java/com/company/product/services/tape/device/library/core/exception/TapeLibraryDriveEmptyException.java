/*
 * Exception for a library drive found empty. It extends GenericServiceException with constructors
 * for no arguments, a message, a message and cause, or a cause, and carries a silent flag
 * defaulting to false.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class TapeLibraryDriveEmptyException extends GenericServiceException {

    private boolean silent = false;

    public boolean isSilent() {
        return silent;
    }

    /**
     * The setter returns the instance itself, so setSilent(true) can sit inside a throw
     * expression.
     */
    public TapeLibraryDriveEmptyException setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public TapeLibraryDriveEmptyException() {
    }


    public TapeLibraryDriveEmptyException(String message) {
        super(message);
    }


    public TapeLibraryDriveEmptyException(String message, Throwable cause) {
        super(message, cause);

    }


    public TapeLibraryDriveEmptyException(Throwable cause) {
        super(cause);

    }

}
