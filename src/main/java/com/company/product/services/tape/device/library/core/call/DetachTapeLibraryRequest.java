/*
 * Request to detach a tape library, carrying the reason for the detach.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

public class DetachTapeLibraryRequest extends AbstractTapeLibraryRequest {

    private TapeLibrary tapeLibrary;
    /**
     * Null until set; the detach reason values come from StateInfo.
     */
    private StateInfo.DETACH_REASON detachReason;

    public TapeLibrary getTapeLibrary() {
        return tapeLibrary;
    }

    public DetachTapeLibraryRequest setTapeLibrary(TapeLibrary tapeLibrary) {
        this.tapeLibrary = tapeLibrary;
        return this;
    }

    public StateInfo.DETACH_REASON getDetachReason() {
        return detachReason;
    }

    public DetachTapeLibraryRequest setDetachReason(StateInfo.DETACH_REASON detachReason) {
        this.detachReason = detachReason;
        return this;
    }
}
