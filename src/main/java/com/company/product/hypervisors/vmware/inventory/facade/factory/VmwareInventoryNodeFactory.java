/*
 * Turns VMware model objects into inventory nodes. Each create overload picks the node DTO class
 * for one model class and hands it to fill, which copies the id, vid, name and accessible flag.
 * Nothing else is set on the node. No overload reads fillInExtendedInfo, so asking for extended
 * info gives the same node.
 */
package com.company.product.hypervisors.vmware.inventory.facade.factory;

import com.company.product.api.hypervisors.vmware.inventory.model.ClusterNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.DatacenterNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.DatastoreClusterNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.DatastoreNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.EsxHostNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.FolderNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.ResourcePoolNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VirtualCenterNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Builds the inventory nodes of the VMware objects: discovery items, vCenters, datacenters, folders, clusters, hosts, resource pools,
 * datastore clusters, datastores and machines. None of them has extended info.
 */
@Component
public class VmwareInventoryNodeFactory extends AbstractInventoryNodeFactory {

    /**
     * A discovery item is the vCenter or standalone host it was added for.
     */
    protected InventoryNode create(VmwareDiscoveryItem di, boolean fillInExtendedInfo) {
        // Reuses VirtualCenterNodeDto, so a discovery item node and a vCenter node differ only in
        // the values fill copies into them.
        return fill(new VirtualCenterNodeDto(), di);
    }

    /**
     * Each overload below pairs one model class with its node DTO class and differs from the
     * others in nothing else.
     */
    protected InventoryNode create(VirtualCenter vc, boolean fillInExtendedInfo) {
        return fill(new VirtualCenterNodeDto(), vc);
    }

    protected InventoryNode create(Datacenter dc, boolean fillInExtendedInfo) {
        return fill(new DatacenterNodeDto(), dc);
    }

    protected InventoryNode create(Folder folder, boolean fillInExtendedInfo) {
        return fill(new FolderNodeDto(), folder);
    }

    protected InventoryNode create(Cluster cluster, boolean fillInExtendedInfo) {
        return fill(new ClusterNodeDto(), cluster);
    }

    protected InventoryNode create(EsxHost host, boolean fillInExtendedInfo) {
        return fill(new EsxHostNodeDto(), host);
    }

    protected InventoryNode create(ResourcePool pool, boolean fillInExtendedInfo) {
        return fill(new ResourcePoolNodeDto(), pool);
    }

    /**
     * Datastore clusters and datastores have node builders here, although VmwareInventoryCollector
     * does not put them in its tree.
     */
    protected InventoryNode create(DatastoreCluster datastoreCluster, boolean fillInExtendedInfo) {
        return fill(new DatastoreClusterNodeDto(), datastoreCluster);
    }

    protected InventoryNode create(Datastore datastore, boolean fillInExtendedInfo) {
        return fill(new DatastoreNodeDto(), datastore);
    }

    /**
     * Machines get VirtualMachineNodeDto; as with the other types, no disk or network card data is
     * added here.
     */
    protected InventoryNode create(VirtualMachine vm, boolean fillInExtendedInfo) {
        return fill(new VirtualMachineNodeDto(), vm);
    }

    /**
     * Every model class passed in must implement both Identifiable and Hierarchical, and the type
     * bound checks this at compile time. The vid is computed by InventoryTypeService.toVid. The
     * setters are chained, and the value of the last one is what the caller gets as the node.
     */
    private static <T extends Identifiable & Hierarchical> InventoryNode fill(InventoryNodeImpl node, T item) {
        return node.setIdentifier(item.getId())
                .setVid(InventoryTypeService.toVid(item))
                .setName(item.getName())
                .setAccessible(item.isAccessible());
    }
}
