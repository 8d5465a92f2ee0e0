/*
 * Exception for a busy library drive. It wraps GenericServiceException with four constructor forms
 * and keeps a silent flag, false by default, that catchers can query.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class TapeLibraryDriveBusyException extends GenericServiceException {

    private boolean silent = false;

    public boolean isSilent() {
        return silent;
    }

    /**
     * Returning this lets callers chain the flag onto construction before throwing.
     */
    public TapeLibraryDriveBusyException setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public TapeLibraryDriveBusyException() {
    }


    public TapeLibraryDriveBusyException(String message) {
        super(message);
    }


    public TapeLibraryDriveBusyException(String message, Throwable cause) {
        super(message, cause);

    }


    public TapeLibraryDriveBusyException(Throwable cause) {
        super(cause);

    }

}
