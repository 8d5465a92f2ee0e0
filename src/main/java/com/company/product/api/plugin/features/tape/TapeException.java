/*
 * A GenericException that can also carry a TapeConstants.REASON, which is attached after
 * construction.
 */
package com.company.product.api.plugin.features.tape;

import com.company.product.api.plugin.misc.GenericException;

/**
 * A failed tape device call; the reason is null when the cause is not one of the known ones.
 */
public class TapeException extends GenericException {

    private TapeConstants.REASON reason;

    public TapeException() {
    }

    public TapeException(String message) {
        super(message);
    }

    public TapeConstants.REASON getReason() {
        return reason;
    }

    /**
     * Returns this, so the reason can be set inside a throw expression, as in throw new
     * TapeException(msg).setReason(TAPE_IS_FULL).
     */
    public TapeException setReason(TapeConstants.REASON reason) {
        this.reason = reason;
        return this;
    }
}
