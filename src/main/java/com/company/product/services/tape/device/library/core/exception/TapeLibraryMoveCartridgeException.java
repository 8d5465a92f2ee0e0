/*
 * Exception for a failed cartridge move. It keeps its cause and message together with a BasicEvent
 * alarm, readable through getAlarm, and a silent flag that defaults to false.
 */
package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.event.core.interfaces.BasicEvent;

public class TapeLibraryMoveCartridgeException extends GenericServiceException {

    private boolean silent = false;
    private final BasicEvent alarm;

    public boolean isSilent() {
        return silent;
    }

    public TapeLibraryMoveCartridgeException setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    /**
     * Arguments arrive as cause then message, but super receives them as message then cause.
     */
    public TapeLibraryMoveCartridgeException(Throwable cause, String message, BasicEvent alarm) {
        super(message, cause);
        this.alarm = alarm;
    }

    public BasicEvent getAlarm() {
        return alarm;
    }
}
