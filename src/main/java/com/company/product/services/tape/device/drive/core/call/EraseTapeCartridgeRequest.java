/*
 * Carries the cartridge to erase and the erase type, which is drawn from
 * AbstractTapeDeviceRequest.ERASE_TYPE. A factory builds a synchronous request from a job, a
 * cartridge and a type.
 */
package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;

public class EraseTapeCartridgeRequest extends AbstractTapeDriveRequest {
    private TapeCartridge tapeCartridge;
    private AbstractTapeDeviceRequest.ERASE_TYPE eraseType;

    /**
     * Builds a synchronous request. Unlike the other cartridge factories in this package, it also
     * derives skip-locking from the job.
     */
    public static EraseTapeCartridgeRequest createSyncRequest(Job job,
                                                              TapeCartridge tapeCartridge,
                                                              AbstractTapeDeviceRequest.ERASE_TYPE eraseType) {
        EraseTapeCartridgeRequest request = new EraseTapeCartridgeRequest();
        request.setJob(job);
        request.setAsync(false);
        request.setTapeCartridge(tapeCartridge).setEraseType(eraseType);
        // Locking is skipped exactly when a job is supplied. A non-null job sets skipLocking to
        // true, and a null job leaves it false.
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

    public AbstractTapeDeviceRequest.ERASE_TYPE getEraseType() {
        return eraseType;
    }

    public EraseTapeCartridgeRequest setEraseType(AbstractTapeDeviceRequest.ERASE_TYPE eraseType) {
        this.eraseType = eraseType;
        return this;
    }
}
