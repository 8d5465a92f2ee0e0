/*
 * Maintains the stored datastore-to-volume mapping rows. scanVolumeAndDatastoreMapping matches
 * each given storage against the volumes through findVolume and creates, repoints or removes that
 * storage's single row. removeDatastoreMapping deletes the rows of the given storages in one call.
 * Both writes run in a transaction that is rolled back on any Throwable.
 */
package com.company.product.hypervisors.nimble.discovery.core.operation.refresh;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolumeAndDatastoreMapping;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.Storage;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the mapping of datastores to the Nimble volumes backing them. A datastore is backed by a
 * volume when its storage device id carries the volume's serial number.
 */
@Component
@RequiredArgsConstructor
public class HpeNimbleVolumeAndDataStoreMappingOperation {

    private final GenericResolver gr;

    /**
     * Maps each storage to its volume, or drops the mapping of a storage no volume backs.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void scanVolumeAndDatastoreMapping(List<HpeNimbleVolume> volumes, List<Storage> storages) {
        for (Storage storage : storages) {
            // The row is looked up by datastore id, so each storage has at most one; storages left
            // out of the list keep theirs.
            HpeNimbleVolume volume = findVolume(volumes, storage.getStorageDeviceUuid());
            HpeNimbleVolumeAndDatastoreMapping mapping = gr.getSingleByAttribute(HpeNimbleVolumeAndDatastoreMapping.class, null,
                    HpeNimbleVolumeAndDatastoreMapping.COLUMN_DATASTORE_ID, storage.getId());
            if (volume == null) {
                if (mapping != null) {
                    gr.remove(mapping);
                }
                continue;
            }
            if (mapping == null) {
                mapping = new HpeNimbleVolumeAndDatastoreMapping();
                mapping.setDatastoreId(storage.getId());
            }
            // An existing row is repointed to the matched volume, and a new row is created for a
            // storage that had none.
            mapping.setNimbleVolumeId(volume.getId());
            gr.save(mapping);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void removeDatastoreMapping(List<Storage> storages) {
        List<Long> datastoreIds = storages.stream().map(Storage::getId).collect(Collectors.toList());
        // No removal is issued for an empty storage list.
        if (!datastoreIds.isEmpty()) {
            gr.removeByAttribute(HpeNimbleVolumeAndDatastoreMapping.class, null,
                    new Object[]{HpeNimbleVolumeAndDatastoreMapping.COLUMN_DATASTORE_ID, datastoreIds});
        }
    }

    /**
     * Matching is case-insensitive and by substring: a device id of NAA.6ABC0042 matches a serial
     * of abc0042. Blank serials are skipped because an empty string is contained in every id. The
     * first volume that matches wins.
     */
    static HpeNimbleVolume findVolume(List<HpeNimbleVolume> volumes, String storageDeviceUuid) {
        if (storageDeviceUuid == null || storageDeviceUuid.isEmpty()) {
            return null;
        }
        String deviceUuid = storageDeviceUuid.toLowerCase();
        for (HpeNimbleVolume volume : volumes) {
            String serialNumber = volume.getSerialNumber();
            if (serialNumber != null && !serialNumber.isEmpty() && deviceUuid.contains(serialNumber.toLowerCase())) {
                return volume;
            }
        }
        return null;
    }
}
