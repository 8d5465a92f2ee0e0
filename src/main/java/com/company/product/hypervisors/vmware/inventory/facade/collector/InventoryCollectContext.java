/*
 * Builds a tree of inventory nodes under a given root from discovered VMware objects, and orders
 * that tree for display. Callers hand objects to getOrCreateNode, which creates each node once per
 * discovery class and id through the shared index. It then climbs the parent chain recursively, so
 * ancestors are created on demand and each node is linked under its parent or under the root. The
 * flags set at construction decide which hosts, resource pools and standalone datacenters are left
 * out. Once the tree is built, the static sortContainerNodes reorders any child list and every
 * list below it.
 */
package com.company.product.hypervisors.vmware.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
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
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class InventoryCollectContext {

    /**
     * Top of the tree. It is returned for an object matching its identifier and type, and it takes
     * as children every node whose parent is null, a discovery item, a standalone datacenter or
     * the root itself.
     */
    private final InventoryNode root;
    /**
     * Per discovery class, maps an object id to the node already made for it, so repeated objects
     * or shared parents yield one node; the root itself is never stored here.
     */
    private final Map<Class, Map<Long, InventoryNode>> index;
    private final InventoryNodeService inventoryNodeService;
    /**
     * When false, hosts inside a cluster and all resource pools are skipped unless showAllHosts is
     * set.
     */
    private final boolean isFiltered;
    /**
     * When false, standalone datacenters get no node.
     */
    private final boolean isSupportMonitoring;
    private final boolean showAllHosts;

    /**
     * Indexes seven container classes, including DatastoreCluster.
     */
    public  InventoryCollectContext(InventoryNode root, InventoryNodeService inventoryNodeService, boolean isFiltered, boolean isSupportMonitoring, boolean showAllHosts) {
        this.isFiltered = isFiltered;
        this.isSupportMonitoring = isSupportMonitoring;
        this.showAllHosts = showAllHosts;
        this.index = CollectionUtils.map(
                VirtualCenter.class, new HashMap<>(5),
                Datacenter.class, new HashMap<>(10),
                EsxHost.class, new HashMap<>(10),
                Folder.class, new HashMap<>(10),
                ResourcePool.class, new HashMap<>(10),
                Cluster.class, new HashMap<>(10),
                DatastoreCluster.class, new HashMap<>(10));
        this.root = root;
        this.inventoryNodeService = inventoryNodeService;
    }
    
    /**
     * Sets isSupportMonitoring and showAllHosts to false, so standalone datacenters are always
     * skipped, and, when unfiltered, so are clustered hosts and resource pools; its index has no
     * DatastoreCluster entry.
     */
    public InventoryCollectContext(InventoryNode root, InventoryNodeService inventoryNodeService, boolean isFiltered) {
        this.isFiltered = isFiltered;
        this.isSupportMonitoring = false;
        this.showAllHosts = false;
        this.index = CollectionUtils.map(
                VirtualCenter.class, new HashMap<>(5),
                Datacenter.class, new HashMap<>(10),
                EsxHost.class, new HashMap<>(10),
                Folder.class, new HashMap<>(10),
                ResourcePool.class, new HashMap<>(10),
                Cluster.class, new HashMap<>(10));
        this.root = root;
        this.inventoryNodeService = inventoryNodeService;
    }

    /**
     * Returns the node for the object, creating it and any missing ancestors, or null when the
     * object is filtered out. A node is indexed before its parent is resolved, and an existing
     * node is returned without being linked again.
     */
    @SuppressWarnings("unchecked")
    public InventoryNode getOrCreateNode(Identifiable object) throws InventoryNodeFactoryException {
        Class clazz = CommonUtils.resolveClass(object);
        InventoryNode node = index.get(clazz).get(object.getId());
        if (node == null) {
            // An object matching the root by id and type name maps to the root instead of to a new
            // node.
            if (object.getId().equals(this.root.getIdentifier()) && this.root.getType().equals(InventoryTypeService.getTypeInfoFromInstance(object).getTypeName())) {
                return this.root;
            }
            else {
                // Reads as: not filtered, and either a clustered host or any resource pool, and
                // showAllHosts off.
                if (!isFiltered && ((object instanceof EsxHost && ((EsxHost) object).getCluster() != null) || object instanceof ResourcePool) && !showAllHosts)
                    return null;

                else if ((object instanceof Datacenter) && (((Datacenter)object).isStandalone()) && !isSupportMonitoring)
                    return null;

                node = inventoryNodeService.create(object);
                index.get(clazz).put(object.getId(), node);
                // The cast requires the object to implement Hierarchical.
                Identifiable parent = (Identifiable) ((Hierarchical)object).getParent();
                // Objects with no usable parent, or whose parent is the root, hang directly under
                // the root.
                if (parent == null || (parent instanceof VmwareDiscoveryItem) || (parent instanceof Datacenter && ((Datacenter)parent).isStandalone())
                    || (parent.getId().equals(this.root.getIdentifier()) && this.root.getType().equals(InventoryTypeService.getTypeInfoFromInstance(parent).getTypeName()))) {
                    this.root.addChild(node);
                }
                else {
                    // Recursion creates the parent chain upward. If the parent itself is filtered
                    // out, the call returns null and this node stays indexed but detached from the
                    // tree.
                    InventoryNode parentNode = getOrCreateNode(parent);
                    if (parentNode != null) {
                        // A null children list, or the shared immutable Collections.emptyList()
                        // instance (compared by identity), is swapped for a mutable list before
                        // adding.
                        if (parentNode.getChildren() == null || parentNode.getChildren() == (List) Collections.emptyList())
                            parentNode.setChildren(new ArrayList<>(5));
                        parentNode.addChild(node);
                    }
                }
            }
        }
        return node;
    }

    /**
     * Reorders a child list in place and then each non-empty child list below it, choosing the
     * rule from the class of the first child only. Empty lists are left as they are.
     */
    public static void sortContainerNodes(List<InventoryNode> children) {
        if (!children.isEmpty()) {
            InventoryNode sample = children.get(0);
            // Example: [VM b, Folder X, VM A] becomes [X, A, b], since folders precede VMs and
            // names compare lowercased. Children of none of the seven classes, other than a
            // trailing container node, are not put back after the clear.
            if (sample instanceof DatacenterNodeDto || sample instanceof VirtualMachineNodeDto
                    || sample instanceof ResourcePoolNodeDto || sample instanceof FolderNodeDto
                    || sample instanceof ClusterNodeDto || sample instanceof EsxHostNodeDto) {
                List<InventoryNode> vcNodes = children.stream().filter(item -> item instanceof VirtualCenterNodeDto)
                        .sorted(Comparator.comparing(t -> t.getName().toLowerCase())).collect(Collectors.toList());
                List<InventoryNode> datacenterNodes = children.stream().filter(item -> item instanceof DatacenterNodeDto)
                        .sorted(Comparator.comparing(t -> t.getName().toLowerCase())).collect(Collectors.toList());
                List<InventoryNode> clusterNodes = children.stream().filter(item -> item instanceof ClusterNodeDto)
                        .sorted(Comparator.comparing(t -> t.getName().toLowerCase())).collect(Collectors.toList());
                List<InventoryNode> esxHostNodes = children.stream().filter(item -> item instanceof EsxHostNodeDto)
                        .sorted(Comparator.comparing(t -> t.getName().toLowerCase())).collect(Collectors.toList());
                List<InventoryNode> resourcePoolNodes = children.stream().filter(item -> item instanceof ResourcePoolNodeDto)
                        .sorted(Comparator.comparing(t -> t.getName().toLowerCase())).collect(Collectors.toList());
                List<InventoryNode> virtualMachineNodes = children.stream().filter(item -> item instanceof VirtualMachineNodeDto)
                        .sorted(Comparator.comparing(t -> t.getName().toLowerCase())).collect(Collectors.toList());
                List<InventoryNode> folderNodes = children.stream().filter(item -> item instanceof FolderNodeDto)
                        .sorted(Comparator.comparing(t -> t.getName().toLowerCase())).collect(Collectors.toList());
                InventoryNode artificialNode = null;
                int nodeSize = children.size();
                // A datastore container node in last position is held aside and re-added at the
                // end, so it stays after the grouped nodes.
                if (ApiConstants.VMWARE_TYPE.VMWARE_DATASTORE_DC_CONTAINER.toString().equals(children.get(nodeSize - 1).getType())) {
                    artificialNode = children.get(nodeSize - 1);
                    children.remove(nodeSize - 1);
                }
                children.clear();
                // Group order: virtual centers, folders, clusters, resource pools, hosts,
                // datacenters, virtual machines.
                if (!vcNodes.isEmpty())
                    children.addAll(vcNodes);
                if (!folderNodes.isEmpty())
                    children.addAll(folderNodes);
                if (!clusterNodes.isEmpty())
                    children.addAll(clusterNodes);
                if (!resourcePoolNodes.isEmpty())
                    children.addAll(resourcePoolNodes);
                if (!esxHostNodes.isEmpty())
                    children.addAll(esxHostNodes);
                if (!datacenterNodes.isEmpty())
                    children.addAll(datacenterNodes);
                if (!virtualMachineNodes.isEmpty())
                    children.addAll(virtualMachineNodes);
                if (artificialNode != null) {
                    children.add(artificialNode);
                }
            }
            else if (children.get(0) instanceof DatastoreNodeDto || children.get(0) instanceof DatastoreClusterNodeDto) {
                List<InventoryNode> datastoreClusterNodes = children.stream().filter(item -> item instanceof DatastoreClusterNodeDto)
                        .sorted(Comparator.comparing(t -> t.getName().toLowerCase())).collect(Collectors.toList());
                List<InventoryNode> datastoreNodes = children.stream().filter(item -> item instanceof DatastoreNodeDto)
                        .sorted(Comparator.comparing(t -> t.getName().toLowerCase())).collect(Collectors.toList());
                children.clear();
                if (!datastoreClusterNodes.isEmpty())
                    children.addAll(datastoreClusterNodes);
                children.addAll(datastoreNodes);
            }
            else {
                // Any other kind of list falls back to the nodes' natural ordering.
                children.sort(InventoryNode::compareTo);
            }
            // Recursion reaches only children with a non-null, non-empty list.
            for (InventoryNode node: children) {
                if (node.getChildren() != null && !node.getChildren().isEmpty())
                    sortContainerNodes(node.getChildren());
            }
        }
    }
}
