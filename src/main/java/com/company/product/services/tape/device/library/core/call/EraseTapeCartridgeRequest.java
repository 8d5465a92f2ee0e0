/*
 * Request to erase a tape cartridge with a chosen erase type.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

public class EraseTapeCartridgeRequest extends AbstractTapeLibraryRequest {

    /**
     * Protected, so subclasses can read the cartridge directly.
     */
    protected TapeCartridge tapeCartridge;
    private ERASE_TYPE eraseType;

    /**
     * Builds a synchronous erase request; passing a null job is allowed.
     */
    public static EraseTapeCartridgeRequest createSyncRequest(Job job, TapeCartridge tapeCartridge, ERASE_TYPE eraseType) {
        EraseTapeCartridgeRequest request = new EraseTapeCartridgeRequest();

        request.setJob(job);
        request.setAsync(false);
        request.setTapeCartridge(tapeCartridge).setEraseType(eraseType);
        // Locking is skipped only when a job is given; with a null job the request keeps locking.
        request.setSkipLocking(job != null);

        return request;
    }

    public TapeCartridge getTapeCartridge() {
        return tapeCartridge;
    }

    public EraseTapeCartridgeRequest setTapeCartridge(TapeCartridge tapeCartridge) {
        this.tapeCartridge = tapeCartridge;
        return this;
    }

    public ERASE_TYPE getEraseType() {
        return eraseType;
    }

    public EraseTapeCartridgeRequest setEraseType(ERASE_TYPE eraseType) {
        this.eraseType = eraseType;
        return this;
    }
}
