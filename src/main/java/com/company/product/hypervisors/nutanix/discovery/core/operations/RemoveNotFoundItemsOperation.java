/*
 * Deletes the inventory items a discovery run marked as missing, type by type: VMs, storage
 * containers, networks, hosts, then clusters. For each type the planned ids are taken from the
 * map, logged as a warning and removed through gr; VMs first have any transporter host found by
 * their vid removed. A failure inside one type is logged and does not stop the later types.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveNotFoundItemsOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("NutanixRemoveNotFoundItemsOperation")
public class RemoveNotFoundItemsOperation extends AbstractRemoveNotFoundItemsOperation {

    @Autowired
    private TransporterService transporterService;

    @Override
    public void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) throws NutanixDiscoveryServiceException {
        try {
            // Types run in this fixed order, so VMs and their transporter hosts are gone before
            // hosts and clusters are removed.
            removeItems(di, plannedForRemoval, NutanixConstants.TYPE.NUTANIX_VM, VirtualMachine.class);
            removeItems(di, plannedForRemoval, NutanixConstants.TYPE.NUTANIX_STORAGE_CONTAINER, StorageContainer.class);
            removeItems(di, plannedForRemoval, NutanixConstants.TYPE.NUTANIX_NETWORK, Network.class);
            removeItems(di, plannedForRemoval, NutanixConstants.TYPE.NUTANIX_HOST, NutanixHost.class);
            removeItems(di, plannedForRemoval, NutanixConstants.TYPE.NUTANIX_CLUSTER, NutanixCluster.class);
        } catch (Throwable t) {
            // Only errors raised outside the per-type try reach here, such as a null map or a
            // failing warning log, and one of those stops the remaining types.
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    private void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval, NutanixConstants.TYPE type, Class<? extends Identifiable> clazz) {
        Set<Long> idList = plannedForRemoval.get(type);
        // A type with no entry or an empty id set is skipped with no warning and no removal.
        if(idList != null && !idList.isEmpty()) {
            alerter.l7warn(Options.prefixedBy(di), "nutanix.services.discovery.ict.about.to.remove", idList.toString());
            try {
                if (NutanixConstants.TYPE.NUTANIX_VM.equals(type)) {
                    // One failing VM lookup or transporter removal jumps to the catch below,
                    // skipping the remaining VMs and the removal of every id of this type.
                    for (Long id : idList) {
                        VirtualMachine target = gr.get(VirtualMachine.class, id);
                        String vid = InventoryTypeService.toVid(target);
                        TransporterHost th = transporterService.getByVmVid(vid);
                        if (th != null) {
                            // The transporter removal is requested with async off, so it completes
                            // before gr.remove deletes the VMs; destroy is set to false.
                            RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest().setInstance(th).setDestroy(false);
                            removeTransporterRequest.setAsync(false);
                            transporterService.remove(removeTransporterRequest);
                        }
                    }
                }
                gr.remove(clazz, idList);
            } catch (Throwable t) {
                // The error is logged and swallowed, so the caller sees no failure for this type.
                alerter.error(t);
            }
        }
    }
}
