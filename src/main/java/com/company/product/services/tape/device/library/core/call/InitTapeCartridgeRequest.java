/*
 * Request to initialize a tape cartridge, carrying the uuid of the cartridge it replaces and an
 * erase type.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

public class InitTapeCartridgeRequest extends AbstractTapeLibraryRequest {

    /**
     * May be null; TapeLibraryPluginService.createTapeInitiatingRequest sends a null previous uuid
     * to the plugin as the empty string.
     */
    private String previousCartridgeUuid;
    private TapeCartridge tapeCartridge;
    private ERASE_TYPE eraseType;

    /**
     * Builds a synchronous request and, unlike the erase factory, never calls setSkipLocking, so
     * locking stays at its inherited default.
     */
    public static InitTapeCartridgeRequest createSyncRequest(Job job, TapeCartridge tapeCartridge,
                                                             String previousCartridgeUuid, ERASE_TYPE eraseType) {
        InitTapeCartridgeRequest request = new InitTapeCartridgeRequest();

        request.setJob(job);
        request.setAsync(false);
        // The setters return this, so the three fields are set in one chain.
        request.setTapeCartridge(tapeCartridge).setPreviousCartridgeUuid(previousCartridgeUuid).setEraseType(eraseType);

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

    public ERASE_TYPE getEraseType() {
        return eraseType;
    }

    public InitTapeCartridgeRequest setEraseType(ERASE_TYPE eraseType) {
        this.eraseType = eraseType;
        return this;
    }
}
