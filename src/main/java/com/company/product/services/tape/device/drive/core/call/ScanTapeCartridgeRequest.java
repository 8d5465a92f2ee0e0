/*
 * Carries the cartridge to scan. Unlike the eject and erase requests, it has no factory, so
 * callers set the job and the async flag themselves through the inherited setters.
 */
package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

public class ScanTapeCartridgeRequest extends AbstractTapeDriveRequest {

    protected TapeCartridge tapeCartridge;

    public TapeCartridge getTapeCartridge() {
        return tapeCartridge;
    }

    public ScanTapeCartridgeRequest setTapeCartridge(TapeCartridge tapeCartridge) {
        this.tapeCartridge = tapeCartridge;
        return this;
    }
}
