/*
 * Carries the cartridge to eject along with the job. Its two factories differ only in the async
 * flag they set.
 */
package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

public class EjectTapeCartridgeRequest extends AbstractTapeDriveRequest {
    protected TapeCartridge tapeCartridge;

    /**
     * Async variant. The job is set first, then the cartridge and the async flag are set in one
     * chain, which works because setTapeCartridge returns this.
     */
    public static EjectTapeCartridgeRequest createAsyncRequest(Job job,
                                                               TapeCartridge tapeCartridge) {
        EjectTapeCartridgeRequest request = new EjectTapeCartridgeRequest();
        request.setJob(job);
        request.setTapeCartridge(tapeCartridge).setAsync(true);
        return request;
    }

    /**
     * Sync variant; it matches the async factory except that it calls setAsync(false).
     */
    public static EjectTapeCartridgeRequest createSyncRequest(Job job,
                                                              TapeCartridge tapeCartridge) {
        EjectTapeCartridgeRequest request = new EjectTapeCartridgeRequest();
        request.setJob(job);
        request.setTapeCartridge(tapeCartridge).setAsync(false);
        return request;
    }

    public TapeCartridge getTapeCartridge() {
        return tapeCartridge;
    }

    public EjectTapeCartridgeRequest setTapeCartridge(TapeCartridge tapeCartridge) {
        this.tapeCartridge = tapeCartridge;
        return this;
    }
}
