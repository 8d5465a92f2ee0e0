/*
 * Request to clean with a tape cartridge, naming the cartridge and the target drive.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

public class CleanTapeCartridgeRequest extends AbstractTapeLibraryRequest {

    private TapeCartridge tapeCartridge;
    /**
     * Drive index as a primitive int, so it is 0 when never set.
     */
    private int toDriveIndex;

    public TapeCartridge getTapeCartridge() {
        return tapeCartridge;
    }

    public CleanTapeCartridgeRequest setTapeCartridge(TapeCartridge tapeCartridge) {
        this.tapeCartridge = tapeCartridge;
        return this;
    }

    public int getToDriveIndex() {
        return toDriveIndex;
    }

    public CleanTapeCartridgeRequest setToDriveIndex(int toDriveIndex) {
        this.toDriveIndex = toDriveIndex;
        return this;
    }
}
