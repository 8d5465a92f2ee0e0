/*
 * Keeps stored links between 3PAR volumes and VMware datastores in step by matching each volume's
 * WWN to a datastore's storage device UUID, ignoring case. A scan can start from either side. The
 * 3PAR scan checks one discovery item's volumes against every datastore, and the VMware scan
 * checks one item's datastores against every volume. Mappings are looked up by datastore id as a
 * single record, and an existing one is reused and re-pointed. So a datastore links to at most one
 * volume, while a volume may link to many datastores. Other methods delete mappings in bulk by
 * datastore ids or volume ids, and DatastoreServiceException is wrapped in
 * Hpe3ParDiscoveryServiceException.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.services.mapping;

import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParDiscoveryServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParVolume;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParVolumeAndVmwareDatastoreMapping;
import com.company.product.hypervisors.hpe3par.discovery.core.services.Hpe3ParVolumeService;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.operations.DatastoreMappingRemoveOperation;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.core.CustomOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class Hpe3ParVolumeVmwareDatastoreMappingService implements DatastoreMappingRemoveOperation {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private Hpe3ParVolumeService hpe3ParVolumeService;
    @Autowired
    private DatastoreService datastoreService;

    public Hpe3ParVolumeVmwareDatastoreMappingService() {

    }

    /**
     * Deletes only the one mapping whose id matches.
     */
    private void remove(Hpe3ParVolumeAndVmwareDatastoreMapping mapping) {
        gr.removeByAttribute(Hpe3ParVolumeAndVmwareDatastoreMapping.class, null, new Object[]{"id", mapping.getId()});
    }

    private void removeByVolume(Hpe3ParVolume volume) {
        gr.removeByAttribute(Hpe3ParVolumeAndVmwareDatastoreMapping.class, null, new Object[]{"volume", volume});
    }

    private List<Hpe3ParVolumeAndVmwareDatastoreMapping> getByVolume(Hpe3ParVolume volume) {
        return gr.getMultipleByAttribute(Hpe3ParVolumeAndVmwareDatastoreMapping.class, null, new Object[]{"volume", volume});
    }

    /**
     * Single-result lookup, relying on at most one mapping per datastore id.
     */
    private Hpe3ParVolumeAndVmwareDatastoreMapping getByDatastoreId(Long datastoreId) {
        return gr.getSingleByAttribute(Hpe3ParVolumeAndVmwareDatastoreMapping.class, null, new Object[]{"datastoreId", datastoreId});
    }

    /**
     * Passes the whole id list as the value of the datastoreId attribute. The VMware side calls
     * this through DatastoreMappingRemoveOperation.
     */
    @Override
    public void removeByDatastoreIds(List<Long> datastoreIds) {
        gr.removeByAttribute(Hpe3ParVolumeAndVmwareDatastoreMapping.class, null, new Object[]{"datastoreId", datastoreIds});
    }

    public void removeByVolumeIds(List<Long> volumeIds) {
        // Filters on the nested volume.id path, so the volume entities themselves do not need to
        // be loaded.
        gr.removeByAttribute(Hpe3ParVolumeAndVmwareDatastoreMapping.class, null, new Object[]{"volume.id", volumeIds});
    }

    /**
     * Reconciles from the 3PAR side. For each of the item's volumes, it saves a mapping for every
     * datastore whose UUID matches the WWN and deletes that volume's mappings to datastores that
     * no longer match.
     */
    public void scanVolumeAndVmwareDatastoreMapping(Hpe3ParDiscoveryItem di) throws Hpe3ParDiscoveryServiceException {
        try {
            List<Hpe3ParVolume> volumes = hpe3ParVolumeService.getByDiscoveryItem(di);
            List<Datastore> datastores = datastoreService.getAll();
            // Groups datastores by lowercased UUID, because several datastores can share one
            // device. For example, UUIDs "ABC" and "abc" both land in the list under "abc".
            Map<String, List<Datastore>> datastoreMap = new HashMap<>();

            alerter.l7info(CustomOptions.prefixedBy(di), "hpe3par.services.discovery.mapping.starting", di.getDeviceTypeName(), volumes.size(), datastores.size());

            for (Datastore datastore : datastores) {
                String storageDeviceUuid = datastore.getStorageDeviceUuid();

                // A datastore without a UUID cannot match any WWN, so it is left out of the map.
                if (storageDeviceUuid == null) {
                    continue;
                }

                storageDeviceUuid = storageDeviceUuid.toLowerCase();

                if (datastoreMap.containsKey(storageDeviceUuid) == false) {
                    datastoreMap.put(storageDeviceUuid, new ArrayList<>());
                }
                datastoreMap.get(storageDeviceUuid).add(datastore);
            }

            for (Hpe3ParVolume volume : volumes) {
                // Lowercased to match the normalised keys of datastoreMap.
                String lunWwn = volume.getWwn().toLowerCase();
                List<Datastore> datastoreMappings = datastoreMap.get(lunWwn);

                // No datastore references this volume, so every mapping it has is dropped.
                if (datastoreMappings == null) {
                    alerter.l7info(CustomOptions.prefixedBy(di), "hpe3par.services.discovery.mapping.remove.by.volume", di.getDeviceTypeName(), volume);
                    removeByVolume(volume);
                    continue;
                }

                List<Hpe3ParVolumeAndVmwareDatastoreMapping> currentMappings = getByVolume(volume);
                // Starts with all of the volume's current mappings keyed by datastore id; each
                // datastore that still matches is taken out below. For example, if the volume is
                // mapped to 5 and 7 and now matches 7 and 9, then 7 is re-saved, 9 is created and
                // only 5 is deleted.
                Map<Long, Hpe3ParVolumeAndVmwareDatastoreMapping> removeCandidates = new HashMap<>();

                for (Hpe3ParVolumeAndVmwareDatastoreMapping mapping : currentMappings) {
                    removeCandidates.put(mapping.getDatastoreId(), mapping);
                }

                for (Datastore datastore : datastoreMappings) {
                    Long datastoreId = datastore.getId();

                    removeCandidates.remove(datastoreId);

                    // Looks up by datastore id rather than among currentMappings. A mapping held
                    // by another volume is then moved to this volume instead of being duplicated.
                    Hpe3ParVolumeAndVmwareDatastoreMapping mapping = getByDatastoreId(datastore.getId());

                    if (mapping == null) {
                        mapping = new Hpe3ParVolumeAndVmwareDatastoreMapping().setDatastoreId(datastore.getId());
                    }

                    mapping.setVolume(volume);

                    alerter.l7info(CustomOptions.prefixedBy(di), "hpe3par.services.discovery.mapping.add", di.getDeviceTypeName(), mapping);

                    // The same save both inserts new mappings and updates re-pointed ones.
                    gr.save(mapping);
                }

                for (Map.Entry<Long, Hpe3ParVolumeAndVmwareDatastoreMapping> entry : removeCandidates.entrySet()) {
                    remove(entry.getValue());
                }
            }

        } catch (DatastoreServiceException e) {
            throw new Hpe3ParDiscoveryServiceException(e);
        }
    }

    /**
     * Reconciles from the VMware side. Each of the item's datastores is mapped to the volume whose
     * WWN equals its UUID, or its existing mapping is removed when no volume matches.
     */
    public void scanVolumeAndVmwareDatastoreMapping(VmwareDiscoveryItem di) throws Hpe3ParDiscoveryServiceException {
        try {
            Map<String, Hpe3ParVolume> volumeMap = new HashMap<>();
            List<Datastore> datastores = datastoreService.getByDi(di);
            List<Hpe3ParVolume> volumes = hpe3ParVolumeService.getAll();

            Hpe3ParVolume volume;
            Hpe3ParVolumeAndVmwareDatastoreMapping mapping;

            alerter.l7info(CustomOptions.prefixedBy(di), "hpe3par.services.discovery.mapping.starting", volumes.toString(), datastores.toString());

            for (Hpe3ParVolume volume_ : volumes) {
                // If two volumes share a WWN after lowercasing, the later one in the list replaces
                // the earlier one.
                volumeMap.put(volume_.getWwn().toLowerCase(), volume_);
            }

            for (Datastore datastore : datastores) {
                // A datastore with no UUID gets a null volume and so falls into the removal
                // branch.
                volume = datastore.getStorageDeviceUuid() != null ? volumeMap.get(datastore.getStorageDeviceUuid().toLowerCase()) : null;
                mapping = getByDatastoreId(datastore.getId());

                if (volume != null) {

                    if (mapping == null) {
                        mapping = new Hpe3ParVolumeAndVmwareDatastoreMapping().setDatastoreId(datastore.getId());
                    }

                    mapping.setVolume(volume);

                    alerter.l7info("hpe3par.services.discovery.mapping.add", mapping);

                    gr.save(mapping);

                } else {
                    // With no matching volume, an existing mapping is deleted and no new one is
                    // created.
                    if (mapping != null) {
                        alerter.l7info("hpe3par.services.discovery.mapping.remove", mapping);
                        remove(mapping);
                    }
                }
            }

        } catch (DatastoreServiceException e) {
            throw new Hpe3ParDiscoveryServiceException(e);
        }
    }

    /**
     * Collects the ids of this VMware item's datastores and deletes their mappings in one call; an
     * empty list is passed on when the item has no datastores.
     */
    public void removeVmwareDatastoreMapping(VmwareDiscoveryItem di) throws Hpe3ParDiscoveryServiceException {
        try {
            List<Long> datastoreIds = new ArrayList<>();
            List<Datastore> datastores = datastoreService.getByDi(di);
            for (Datastore datastore : datastores) {
                datastoreIds.add(datastore.getId());
            }
            removeByDatastoreIds(datastoreIds);
        } catch (DatastoreServiceException e) {
            throw new Hpe3ParDiscoveryServiceException(e);
        }
    }

    /**
     * Lookup failures are already wrapped by the volume service, so no try block is needed here.
     */
    public void removeHpe3ParVolumeMapping(Hpe3ParDiscoveryItem di) throws Hpe3ParDiscoveryServiceException {
        List<Hpe3ParVolume> volumes = hpe3ParVolumeService.getByDiscoveryItem(di);
        List<Long> volumeIds = volumes.stream().map(Hpe3ParVolume::getId).collect(Collectors.toList());

        removeByVolumeIds(volumeIds);
    }

    /**
     * Returns null when the datastore has no mapping.
     */
    public Hpe3ParVolume getHpe3ParStorageVolume(Long datastoreId) {
        Hpe3ParVolumeAndVmwareDatastoreMapping mapping = getByDatastoreId(datastoreId);
        return mapping == null ? null : mapping.getVolume();
    }

}
