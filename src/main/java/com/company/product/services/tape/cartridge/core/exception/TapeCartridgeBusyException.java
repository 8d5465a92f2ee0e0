/*
 * Signals a busy tape cartridge and carries a silent flag, false by default, that callers can set
 * and read back; every constructor hands its message and cause straight to
 * GenericServiceException.
 */
package com.company.product.services.tape.cartridge.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class TapeCartridgeBusyException extends GenericServiceException {
    private boolean silent = false;

    public boolean isSilent() {
        return silent;
    }

    /**
     * Returns this so the flag can be set where the exception is built, e.g. throw new
     * TapeCartridgeBusyException(msg).setSilent(true).
     */
    public TapeCartridgeBusyException setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public TapeCartridgeBusyException() {
    }

    public TapeCartridgeBusyException(String message) {
        super(message);
    }

    public TapeCartridgeBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeCartridgeBusyException(Throwable cause) {
        super(cause);
    }
}
