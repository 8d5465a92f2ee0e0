/*
 * Exception with the four standard constructors plus a silent flag that callers can read through
 * isSilent after catching it.
 */
package com.company.product.services.tape.device.drive.core;

/**
 * Checked exception for standalone drive service failures. silent starts false and changes only
 * through setSilent.
 */
public class TapeDriveServiceException extends Exception {

    protected boolean silent = false;

    public boolean isSilent() {
        return silent;
    }

    /**
     * Returns this, so the flag can be set inline in a throw, e.g. throw new
     * TapeDriveServiceException(msg).setSilent(true).
     */
    public TapeDriveServiceException setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public TapeDriveServiceException() {
    }

    public TapeDriveServiceException(String message) {
        super(message);
    }

    public TapeDriveServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeDriveServiceException(Throwable cause) {
        super(cause);
    }
}
