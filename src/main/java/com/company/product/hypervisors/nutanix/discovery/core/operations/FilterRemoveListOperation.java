/*
 * Narrows the inventory removal plan, which maps a type to the set of ids planned for removal.
 * Items tied to a Nutanix deployment are spared, together with their ancestors and the resources
 * they use. For each such item, removeFromList walks up the parent chain and takes every planned
 * id it meets out of the plan. When the item is a host, NIC or disk, the cluster, network or
 * storage container it uses is taken out as well, and an info alert is logged for each item
 * spared.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Options;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component("NutanixFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {
    @Override
    protected void removeAdditionalItems(final Map<HasTypeId, Set<Long>> plannedForRemoval) {
        final List<NutanixDeploymentInfo> deploymentInfos = this.gr.getAll(NutanixDeploymentInfo.class);

        for (final NutanixDeploymentInfo deploymentInfo : deploymentInfos) {
            if (isEmpty(plannedForRemoval)) {
                return;
            }

            final List<DiscoveryItemAware<NutanixDiscoveryItem>> discoveryItemAwareItems = deploymentInfo.getDiscoveryItemAwareItems();
            for (final DiscoveryItemAware<NutanixDiscoveryItem> discoveryItemAware : discoveryItemAwareItems) {
                final String vid = InventoryTypeService.toVid(discoveryItemAware);
                // The reason logged for each sparing names the discovery item that the deployed
                // item belongs to.
                final String reason = Lang.get("services.discovery.ict.reason4",
                        new Object[]{discoveryItemAware.getDiscoveryItem().getName()});

                removeFromList(vid, plannedForRemoval, reason);
            }
        }
    }

    @Override
    protected void removeFromList(final String vid, final Map<HasTypeId, Set<Long>> plannedForRemoval, final String reason) {
        String currentVid = vid;
        Identifiable item;

        // Walk up the parent chain, sparing each planned item and its shared resources
        do {
            final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
            final Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());

            if (candidates == null) {
                return;
            }

            // The stop on a null or non-Hierarchical item is needed because the cast to
            // Hierarchical below would otherwise fail.
            item = (Identifiable) InventoryUtils.get(this.gr, currentVid);
            if (item == null || !(item instanceof Hierarchical)) {
                return;
            }

            // Only an id that was actually in the plan is logged and gets its resources spared.
            // The starting item is logged with sparing1, and ancestors with sparing4.
            if (candidates.remove(item.getId())) {
                this.alerter.l7info(Options.prefixedBy(new Identifiable[]{item}), (currentVid.equals(vid) ? "nutanix.services.discovery.ict.sparing1" : "nutanix.services.discovery.ict.sparing4"),
                        new Object[]{reason});

                if (item instanceof NutanixHost) {
                    spareParentCluster((NutanixHost) item, plannedForRemoval);
                } else if (item instanceof VirtualNic) {
                    spareParentNetwork((VirtualNic) item, plannedForRemoval);
                } else if (item instanceof VirtualDisk) {
                    spareParentStorage((VirtualDisk) item, plannedForRemoval);
                }
            } else {
                assert Boolean.TRUE;
            }

            // The walk climbs even when this level was not planned, so a planned ancestor above an
            // unplanned item is still spared.
            item = (Identifiable) ((Hierarchical) item).getParent();

            currentVid = item != null ? InventoryTypeService.toVid(item) : null;
        } while (item != null);

    }

    private void spareParentCluster(final NutanixHost host, final Map<HasTypeId, Set<Long>> plannedForRemoval) {
        final NutanixCluster cluster = host.getCluster();
        if (cluster != null) {
            spareResource(cluster, NutanixConstants.TYPE.NUTANIX_CLUSTER, plannedForRemoval);
        }
    }

    private void spareParentStorage(final VirtualDisk disk, final Map<HasTypeId, Set<Long>> plannedForRemoval) {
        final StorageContainer storageContainer = disk.getStorageContainer();
        if (storageContainer != null) {
            spareResource(storageContainer, NutanixConstants.TYPE.NUTANIX_STORAGE_CONTAINER, plannedForRemoval);
        }
    }

    private void spareParentNetwork(final VirtualNic nic, final Map<HasTypeId, Set<Long>> plannedForRemoval) {
        final Network network = nic.getNetwork();
        if (network != null) {
            spareResource(network, NutanixConstants.TYPE.NUTANIX_NETWORK, plannedForRemoval);
        }
    }

    /**
     * Removes the resource's id only if it is planned under this type, then logs it by name. The
     * resource's own parents are not walked.
     */
    private void spareResource(final Identifiable item, final NutanixConstants.TYPE type, final Map<HasTypeId, Set<Long>> plannedForRemoval) {
        final Set<Long> resources = plannedForRemoval.get(type);
        if (resources != null && resources.contains(item.getId())) {
            resources.remove(item.getId());
            this.alerter.l7info(Options.prefixedBy(new Identifiable[]{item}), "nutanix.services.discovery.ict.sparing3",
                    new Object[]{item.getName()});
        }
    }

}
