/*
 * Resolves recovery mapping from a physical source to VMware targets: storage vids are looked up
 * in inventory and turned into the managed-object ids of a datastore or datastore cluster,
 * networks come from the source object's component mappings or by name among available networks,
 * and source identifiers come from the base class. Config file storage, default storage and disk
 * targets all share one storage lookup.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.mapping.p2v;

import com.company.product.hypervisors.physical.job.run.action.jobObject.mapping.AbstractMappingResolver;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.ValidationUtils;

import java.util.List;

import org.springframework.stereotype.Component;

@Component("PhysicalToVmwareRecoveryMappingResolver")
public class RecoveryMappingResolver extends AbstractMappingResolver {

    @Override
    public String resolveNicTargetIdentifier(Net network) {
        // Every network passed here must be a VMware Network; any other type fails the cast.
        return ((Network) network).getMorId();
    }

    @Override
    public String resolveConfigFileTargetStorage(SourceObject sourceObject) {
        // Config files go to the same storage vid as the default storage below.
        return resolveTargetStorage(sourceObject.getTargetStorageVid());
    }

    @Override
    public String resolveDefaultTargetStorage(SourceObject sourceObject) {
        return resolveTargetStorage(sourceObject.getTargetStorageVid());
    }

    @Override
    public String resolveDiskTargetIdentifier(ComponentMapping mapping) {
        return resolveTargetStorage(mapping.getTargetVid());
    }

    @Override
    public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
        // The first mapping whose source is a virtual NIC and whose target vid is valid wins; e.g.
        // mappings disk1 to ds1, nic1 to an invalid vid, nic2 to netA, nic3 to netB yield netA.
        String defaultTargetNetwork = null;
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (InventoryTypeService.isVirtualNic(cm.getSourceVid()) && ValidationUtils.isValidVid(cm.getTargetVid())) {
                defaultTargetNetwork = cm.getTargetVid();
                break;
            }
        }

        Network network = null;
        // Null when no mapping qualified; otherwise whatever the inventory lookup returns for that
        // vid.
        if (ValidationUtils.isValidVid(defaultTargetNetwork)) {
            network = InventoryUtils.getExisting(gr, defaultTargetNetwork);
        }
        return network;
    }

    @Override
    public Net resolveTargetNetwork(Net candidate, List<? extends Net> availableTargetNetworks) {
        // Matches by exact, case-sensitive name and returns the first hit, or null when no
        // available network shares the candidate's name.
        for (Net availableTargetNetwork : availableTargetNetworks) {
            if (candidate.getName().equals(availableTargetNetwork.getName())) {
                return availableTargetNetwork;
            }
        }

        return null;
    }

    /**
     * Get storage moref with given vid.
     *
     * @param storageVid Storage vid.
     * @return Storage moref.
     */
    private String resolveTargetStorage(String storageVid) {
        // A null lookup result gives null; a datastore or datastore cluster gives its
        // managed-object id, and any other storage type throws.
        final Storage storage = InventoryUtils.getExisting(gr, storageVid);
        if (storage == null) {
            return null;
        } else {
            if (storage instanceof Datastore) {
                return ((Datastore)storage).getMorId();
            } else if (storage instanceof DatastoreCluster) {
                return ((DatastoreCluster)storage).getMorId();
            }
        }

        throw new FeatureNotSupportedException("unknown target storage type: " + storage);
    }
}
