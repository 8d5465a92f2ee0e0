/*
 * Request to move a tape cartridge to another library slot; through its parent it also carries the
 * retry settings.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;

public class ChangeSlotTapeCartridgeRequest extends AbstractMoveTapeCartridgeRequest {

    /**
     * Protected, unlike toSlot, so subclasses can read it directly.
     */
    protected TapeCartridge tapeCartridge;
    /**
     * Destination slot; null until set.
     */
    private TapeLibrarySlot toSlot;

    public TapeCartridge getTapeCartridge() {
        return tapeCartridge;
    }

    public ChangeSlotTapeCartridgeRequest setTapeCartridge(TapeCartridge tapeCartridge) {
        this.tapeCartridge = tapeCartridge;
        return this;
    }

    public TapeLibrarySlot getToSlot() {
        return toSlot;
    }

    public ChangeSlotTapeCartridgeRequest setToSlot(TapeLibrarySlot toSlot) {
        this.toSlot = toSlot;
        return this;
    }
}
