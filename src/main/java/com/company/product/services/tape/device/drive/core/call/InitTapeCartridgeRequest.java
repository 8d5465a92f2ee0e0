/*
 * Carries the cartridge to initialize together with the uuid of a previous cartridge. A factory
 * puts both into a synchronous request tied to a job.
 */
package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

public class InitTapeCartridgeRequest extends AbstractTapeDriveRequest {

    /**
     * Stored exactly as given; the factory passes its argument straight through, so a null uuid
     * stays null.
     */
    private String previousCartridgeUuid;
    private TapeCartridge tapeCartridge;

    /**
     * Builds a synchronous request. Unlike the erase factory, it never calls setSkipLocking, so
     * skip-locking keeps whatever value the parent starts with.
     */
    public static InitTapeCartridgeRequest createSyncRequest(Job job,
                                                             TapeCartridge tapeCartridge,
                                                             String previousCartridgeUuid) {
        InitTapeCartridgeRequest request = new InitTapeCartridgeRequest();
        request.setJob(job);
        request.setAsync(false);
        request.setTapeCartridge(tapeCartridge).setPreviousCartridgeUuid(previousCartridgeUuid);
        return request;
    }

    public String getPreviousCartridgeUuid() {
        return previousCartridgeUuid;
    }

    public InitTapeCartridgeRequest setPreviousCartridgeUuid(String previousCartridgeUuid) {
        this.previousCartridgeUuid = previousCartridgeUuid;
        return this;
    }

    public TapeCartridge getTapeCartridge() {
        return tapeCartridge;
    }

    public InitTapeCartridgeRequest setTapeCartridge(TapeCartridge tapeCartridge) {
        this.tapeCartridge = tapeCartridge;
        return this;
    }
}
