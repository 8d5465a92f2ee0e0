/*
 * Operations on one drive, obtained from TapeService. Each call takes a request object and reports
 * failure as a TapeException whose reason may be null. Cartridge-level calls name the cartridge by
 * its identifier, while initialization names it by uuid.
 */
package com.company.product.api.plugin.features.tape.drive;

import com.company.product.api.plugin.features.tape.TapeDevicePluginService;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.EjectCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.EraseCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.drive.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeResponse;

/**
 * A standalone tape drive, or a drive of a library.
 */
public interface TapeDriveService extends TapeDevicePluginService {

    /**
     * The response's cartridge tells what the drive holds; the request carries only a progress
     * listener.
     */
    AttachDriveResponse attach(AttachDriveRequest request) throws TapeException;

    DetachDriveResponse detach(DetachDriveRequest request) throws TapeException;

    GetDriveInfoResponse getDriveInfo(GetDriveInfoRequest request) throws TapeException;

    /**
     * Takes the drive-level request; the library request type extends it, so that type also fits
     * this parameter.
     */
    void initializeCartridge(InitializeCartridgeRequest request) throws TapeException;

    /**
     * The erase type in the request chooses between QUICK and FULL.
     */
    void eraseCartridge(EraseCartridgeRequest request) throws TapeException;

    /**
     * Names the cartridge by its identifier, which holds a uuid, previous uuid, barcode and label.
     */
    void ejectCartridge(EjectCartridgeRequest request) throws TapeException;

    /**
     * Reads the backups written on the cartridge.
     */
    ScanCartridgeResponse scanCartridge(ScanCartridgeRequest request) throws TapeException;
}
