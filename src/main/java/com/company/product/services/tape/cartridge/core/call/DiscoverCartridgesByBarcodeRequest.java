/*
 * Bundles the inputs for discovering cartridges by barcode in a tape library. These are the
 * library record, the physical library info response, a flag for using desired values, and the
 * lock owner and lock reason. All five fields are set once in the constructor and exposed only
 * through getters, so an instance cannot change after it is created. No field is checked for null
 * here, so a consumer gets back exactly what the caller passed in.
 */
package com.company.product.services.tape.cartridge.core.call;

import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;

public class DiscoverCartridgesByBarcodeRequest {
    private TapeLibrary library;
    private GetLibraryInfoResponse physicalLibraryInfo;
    private boolean useDesiredValues;
    private LockOwner lockOwner;
    private LockingConstants.LOCK_REASON lockReason;

    public DiscoverCartridgesByBarcodeRequest(TapeLibrary library, GetLibraryInfoResponse physicalLibraryInfo, boolean useDesiredValues,
                                              LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) {
        this.library = library;
        this.physicalLibraryInfo = physicalLibraryInfo;
        this.useDesiredValues = useDesiredValues;
        this.lockOwner = lockOwner;
        this.lockReason = lockReason;
    }

    public TapeLibrary getLibrary() {
        return library;
    }

    public GetLibraryInfoResponse getPhysicalLibraryInfo() {
        return physicalLibraryInfo;
    }

    public boolean isUseDesiredValues() {
        return useDesiredValues;
    }

    public LockOwner getLockOwner() {
        return lockOwner;
    }

    public LockingConstants.LOCK_REASON getLockReason() {
        return lockReason;
    }
}
