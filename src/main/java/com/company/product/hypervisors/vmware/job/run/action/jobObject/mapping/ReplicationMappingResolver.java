/*
 * Replication variant of the mapping resolver. It loads the item behind the source vid and, only
 * when that item is a backup object, derives default storage and network the way the recovery
 * resolver does. For any other source it falls back to the inherited null defaults. Each default
 * lookup loads the source item again.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Resource mapping for replication. Default target storage and network are
 * resolved from the source object's mapping only when the source is a backup
 * object; otherwise the abstract behaviour applies.
 */
@Component("VmwareReplicationMappingResolver")
public class ReplicationMappingResolver extends AbstractMappingResolver {

    /**
     * This field hides the inherited gr. The methods in this class read this one, while the
     * inherited resolveTargetStorage reads the parent's field.
     */
    @Autowired
    protected GenericResolver gr;

    @Override
    public String resolveDefaultTargetStorage(SourceObject sourceObject) {
        // The source vid is loaded through InventoryUtils.get, not getExisting. The type check
        // that follows decides which rule applies.
        Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, sourceObject.getSourceVid());
        if (sourceItem instanceof BackupObject) {
            return resolveTargetStorage(sourceObject.getTargetStorageVid());
        }
        // For a source that is not a backup object, the inherited method returns null, so there is
        // no default target storage.
        return super.resolveDefaultTargetStorage(sourceObject);
    }

    @Override
    public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
        Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, sourceObject.getSourceVid());
        if (sourceItem instanceof BackupObject) {
            String defaultTargetNetwork = null;
            // The first virtual-NIC mapping with a valid target vid wins. Its target becomes the
            // default network.
            for (ComponentMapping cm : sourceObject.getComponentMappings()) {
                if (InventoryTypeService.isVirtualNic(cm.getSourceVid()) &&
                        ValidationUtils.isValidVid(cm.getTargetVid())) {
                    defaultTargetNetwork = cm.getTargetVid();
                    break;
                }
            }
            Network network = null;
            if (ValidationUtils.isValidVid(defaultTargetNetwork)) {
                network = (Network) InventoryUtils.getExisting(gr, defaultTargetNetwork);
            }
            return network;
        }
        // For a source that is not a backup object, the result is the inherited null.
        return super.resolveDefaultTargetNetwork(sourceObject);
    }

}
