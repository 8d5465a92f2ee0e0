/*
 * Exception for tape cartridge operations that adds a silent flag, false by default, to the
 * message and cause that the parent exception type handles.
 */
package com.company.product.services.tape.cartridge.core;

import com.company.product.services.tape.core.TapeServiceException;

public class TapeCartridgeServiceException extends TapeServiceException {
    boolean silent = false;

    public boolean isSilent() {
        return silent;
    }

    /**
     * Returns this instance, so the flag can be set inline, for example inside a throw expression.
     */
    public TapeCartridgeServiceException setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public TapeCartridgeServiceException() {
    }

    public TapeCartridgeServiceException(String message) {
        super(message);
    }

    public TapeCartridgeServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeCartridgeServiceException(Throwable cause) {
        super(cause);
    }
}
