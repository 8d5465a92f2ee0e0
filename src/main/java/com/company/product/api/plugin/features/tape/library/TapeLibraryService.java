/*
 * Operations on a whole library: listing its slots, querying one of its drives, initializing a
 * cartridge in a named drive, and moving cartridges between slots and drives.
 */
package com.company.product.api.plugin.features.tape.library;

import com.company.product.api.plugin.features.tape.TapeDevicePluginService;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.MoveCartridgeRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;

/**
 * A tape library: its slots, and the drives it loads cartridges into.
 */
public interface TapeLibraryService extends TapeDevicePluginService {

    /**
     * Takes no request object, unlike the drive calls.
     */
    GetLibraryInfoResponse getLibraryInfo() throws TapeException;

    /**
     * Picks the drive by its identifier, whose index gives its position within the library.
     */
    GetDriveInfoResponse getDriveInfo(PluginTapeDriveIdentifier drive) throws TapeException;

    void initializeCartridge(InitializeCartridgeRequest request) throws TapeException;

    void moveCartridge(MoveCartridgeRequest request) throws TapeException;
}
