/*
 * Result of barcode discovery: two lists of cartridges that still need discovering, one for drives
 * and one for slots. Each getter replaces a null list with the immutable empty list, so callers
 * can iterate without null checks but must not add to what they get back.
 */
package com.company.product.services.tape.cartridge.core.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import java.util.Collections;
import java.util.List;

public class DiscoverCartridgesByBarcodeResponse {
    List<TapeCartridge> needDiscoveredDriveList;
    List<TapeCartridge> needDiscoveredSlotList;

    public DiscoverCartridgesByBarcodeResponse(List<TapeCartridge> needDiscoveredDriveList, List<TapeCartridge> needDiscoveredSlotList) {
        this.needDiscoveredDriveList = needDiscoveredDriveList;
        this.needDiscoveredSlotList = needDiscoveredSlotList;
    }

    public List<TapeCartridge> getNeedDiscoveredDriveList() {
        return needDiscoveredDriveList != null ? needDiscoveredDriveList : Collections.<TapeCartridge>emptyList();
    }

    public List<TapeCartridge> getNeedDiscoveredSlotList() {
        return needDiscoveredSlotList != null ? needDiscoveredSlotList : Collections.<TapeCartridge>emptyList();
    }

    /**
     * Goes through the getters, so null lists count as empty; for example, a null drive list and a
     * slot list with one cartridge give true, and two null lists give false.
     */
    public boolean isNeedToDiscoverMore() {
        return getNeedDiscoveredDriveList().size() > 0 || getNeedDiscoveredSlotList().size() > 0;
    }
}
