/*
 * Fallback device integration registered as a Spring service, used when no storage snapshot device
 * is present. The operations that would act on storage (snapshot, export to hosts, refresh) throw
 * FeatureNotSupportedException. The discovery hooks that scan or remove mappings do nothing, so
 * processing of discovery items goes on. The mapping lookup always reports no volume.
 */
package com.company.product.services.storagesnapshot.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.StorageSnapshotVolume;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionRequest;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionResponse;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotRequest;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotResponse;

import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class DefaultStorageSnapshotDeviceServiceIntegration implements StorageSnapshotDeviceServiceIntegration {
    @Override
    public DoStorageSnapshotActionResponse doSnapshot(DoStorageSnapshotActionRequest req) {
        // FeatureNotSupportedException must be unchecked, since the interface method declares no
        // exceptions, so callers meet it only at runtime.
        throw new FeatureNotSupportedException();
    }

    @Override
    public ExportStorageSnapshotResponse exportSnapshotToHosts(ExportStorageSnapshotRequest req) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void refreshStorage(String storageId) {
        // This is not one of the two checked exceptions that refreshStorage declares, so a caller
        // catching only those will not stop it.
        throw new FeatureNotSupportedException();
    }

    @Override
    public void scanMappingDevice(DiscoveryItem item) {
        // Nothing to do, don't fail
    }

    @Override
    public void removeMappingDevice(DiscoveryItem item) {
        // Nothing to do, don't fail
    }

    @Override
    public Optional<StorageSnapshotVolume> getMappingByHypervisorStorageId(CommonConstants.HvType hvType, Long id) {
        // Empty for every hypervisor type and id, so no hypervisor storage ever resolves to a
        // snapshot volume.
        return Optional.empty();
    }
}
