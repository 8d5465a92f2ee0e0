/*
 * Checked exception for tape library service failures; it carries a silent flag that callers can
 * set while building the exception.
 */
package com.company.product.services.tape.device.library.core;

public class TapeLibraryServiceException extends Exception {

    /**
     * False by default; setSilent returns this, so the flag can be set in the same expression that
     * creates the exception.
     */
    protected boolean silent = false;

    public boolean isSilent() {
        return silent;
    }

    public TapeLibraryServiceException setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public TapeLibraryServiceException() {
    }

    public TapeLibraryServiceException(String message) {
        super(message);
    }

    public TapeLibraryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLibraryServiceException(Throwable cause) {
        super(cause);
    }
}
