/*
 * Tape event that also records whether the job reads or writes the tape and which stage it
 * reports: started, finished OK, failed or stopped.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

public abstract class AbstractTapeJobEvent extends AbstractTapeEvent {

    public enum ACTION {
        READ, WRITE
    }

    public enum TYPE {
        STARTED, OK, FAILED, STOPPED
    }

    private ACTION action;
    private TYPE type;

    /**
     * Passes null for both the initiator and the account, so those fields start as null instead of
     * the base defaults.
     */
    protected AbstractTapeJobEvent(TapeCartridge tapeCartridge, String operationUuid, ACTION action, TYPE type) {
        super(tapeCartridge, operationUuid, null, null);
        this.action = action;
        this.type = type;
    }

    public ACTION getAction() {
        return action;
    }

    public AbstractTapeJobEvent setAction(ACTION action) {
        this.action = action;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public AbstractTapeJobEvent setType(TYPE type) {
        this.type = type;
        return this;
    }
}
