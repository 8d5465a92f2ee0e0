/*
 * Contract for device-level storage snapshot work: taking a snapshot, exporting it to hosts,
 * refreshing a storage by id, keeping device mappings in step with discovery items, and finding
 * the snapshot volume mapped to a hypervisor storage id.
 */
package com.company.product.services.storagesnapshot.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.StorageSnapshotVolume;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionRequest;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionResponse;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotRequest;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.exception.StorageNotFoundException;
import com.company.product.services.storagesnapshot.exception.StorageServiceException;

import java.util.Optional;

public interface StorageSnapshotDeviceServiceIntegration {

    DoStorageSnapshotActionResponse doSnapshot(DoStorageSnapshotActionRequest req);

    ExportStorageSnapshotResponse exportSnapshotToHosts(ExportStorageSnapshotRequest req);

    /**
     * This is the only method in the contract that declares checked exceptions, yet
     * implementations may still throw unchecked ones, as the default does.
     */
    void refreshStorage(String storageId) throws StorageNotFoundException, StorageServiceException;

    void scanMappingDevice(DiscoveryItem item);

    void removeMappingDevice(DiscoveryItem item);

    /**
     * The default reports no mapping with an empty Optional, not null.
     */
    Optional<StorageSnapshotVolume> getMappingByHypervisorStorageId(CommonConstants.HvType hvType, Long id);
}
