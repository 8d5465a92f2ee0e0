/*
 * Service exception type carrying a silent flag that defaults to false, with a fluent setter so
 * the flag can be set while the exception is being thrown.
 */
package com.company.product.services.tape.device.drive.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class TapeDriveBusyException extends GenericServiceException {
    boolean silent = false;

    public boolean isSilent() {
        return silent;
    }

    /**
     * Returns this so the call can be chained onto the constructor in a throw expression.
     */
    public TapeDriveBusyException setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public TapeDriveBusyException() {
    }

    public TapeDriveBusyException(String message) {
        super(message);
    }

    public TapeDriveBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeDriveBusyException(Throwable cause) {
        super(cause);
    }
}
