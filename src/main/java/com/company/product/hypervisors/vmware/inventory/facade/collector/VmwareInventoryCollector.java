/*
 * Answers inventory requests for VMware: the full or partial host-and-cluster tree, one level of
 * children, a name search, the machines of one discovery item under a name path, and the DTO of a
 * discovery item. Tree queries all go through collectTree. It reads every object of the seven tree
 * classes from gr, keeps the objects under the requested root through isUnder, and builds their
 * nodes in one InventoryCollectContext. gr, inventoryNodeService and pathConstructorService come
 * from the base class. collect, search and convertToDIDto wrap every failure in
 * InventoryCollectorException.
 */
package com.company.product.hypervisors.vmware.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vmware.discovery.dto.VmwareDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.collector.AbstractInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.facade.path.PathConstructorService;
import com.company.product.services.util.lock.LockService;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The VMware inventory as a tree of hosts and clusters: vCenters, datacenters, folders, clusters, hosts, resource
 * pools and machines, each under the object the server puts it in.
 */
@Component
public class VmwareInventoryCollector extends AbstractInventoryCollector {

    /**
     * collectTree and search walk the classes in this order, so search results come grouped by
     * class in this order. The list matches the types getListableTypes returns.
     */
    private static final List<Class<? extends Identifiable>> TREE_CLASSES = CollectionUtils.arl(VirtualCenter.class, Datacenter.class,
            Folder.class, Cluster.class, EsxHost.class, ResourcePool.class, VirtualMachine.class);

    @Autowired
    private LockService lockService;

    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(ApiConstants.INVENTORY_VIEW_TYPE.DEFAULT);
    }

    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(VmwareConstants.TYPE.VMWARE_VC, VmwareConstants.TYPE.VMWARE_DATACENTER, VmwareConstants.TYPE.VMWARE_FOLDER,
                VmwareConstants.TYPE.VMWARE_CLUSTER, VmwareConstants.TYPE.VMWARE_ESX, VmwareConstants.TYPE.VMWARE_RESOURCE_POOL,
                VmwareConstants.TYPE.VM);
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            // A null root vid asks for the whole tree. If the vid resolves to nothing, root is
            // null as well, and the whole tree is returned too.
            Identifiable root = request.getRootNodeVid() == null ? null : InventoryUtils.get(gr, request.getRootNodeVid());
            // The root node itself is dropped; only its children go back to the caller.
            return collectTree(root).getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * The tree under the object, or under all items when there is none. The nodes are made through the context, which
     * links each to the node of its parent.
     */
    private InventoryNode collectTree(@N Identifiable candidateRoot) throws Exception {
        // Without a candidate, the root is an empty InventoryNodeImpl that only serves as the
        // parent of the top-level nodes.
        InventoryNode root = candidateRoot == null ? new InventoryNodeImpl() : inventoryNodeService.create(candidateRoot);
        root.setChildren(new ArrayList<>(5));
        InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, false, false, true);
        for (Class<? extends Identifiable> clazz : TREE_CLASSES) {
            for (Identifiable item : gr.getAll(clazz)) {
                // Each item is checked against the root by walking all its ancestors. A subtree
                // therefore costs one pass over every object of every tree class, plus one
                // ancestor walk per object.
                if (candidateRoot == null || isUnder(item, candidateRoot)) {
                    context.getOrCreateNode(item);
                }
            }
        }
        InventoryCollectContext.sortContainerNodes(root.getChildren());
        return root;
    }

    /**
     * The walk starts at the item's parent, so the root object never counts as under itself; the
     * caller already has a node for it. Both the resolved class and the id must match, because the
     * id alone does not name the class. The item must implement Hierarchical, or the cast throws
     * ClassCastException.
     */
    private static boolean isUnder(Identifiable item, Identifiable root) {
        Class rootClass = CommonUtils.resolveClass(root);
        for (Hierarchical parent = ((Hierarchical) item).getParent(); parent != null; parent = parent.getParent()) {
            if (CommonUtils.resolveClass(parent) == rootClass && root.getId().equals(((Identifiable) parent).getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The node of the object with the objects right under it, of the included types and none of the excluded ones.
     */
    @Override
    protected InventoryNode listChildren(Long id, String type, Set<String> includeTypes, Set<String> excludeTypes, List<String> selectedItems,
                                         List<DataFilterCriterion> additionalFilters) throws Exception {
        // A null id lists the top of the tree. Otherwise InventoryTypeService turns the type name
        // into a class, and the object is loaded by id.
        Identifiable object = id == null ? null
                : (Identifiable) gr.get(InventoryTypeService.getTypeInfoFromTypeName(type).getClazz(), id);
        // The whole subtree is built first, then cut to the one level below the object.
        InventoryNode node = collectTree(object);
        List<InventoryNode> children = new ArrayList<>();
        for (InventoryNode child : node.getChildren()) {
            // A null or empty include set lets every type through, and a null exclude set drops
            // none. For example, an empty includeTypes with excludeTypes holding the VM type name
            // keeps folders, hosts and the rest, but drops the machines.
            if ((includeTypes == null || includeTypes.isEmpty() || includeTypes.contains(child.getType()))
                    && (excludeTypes == null || !excludeTypes.contains(child.getType()))) {
                // Each kept child loses its own children, so the answer is one level deep.
                children.add(child.setChildren(new ArrayList<>()));
            }
        }
        return node.setChildren(children);
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        try {
            List<InventoryNode> nodes = new ArrayList<>();
            for (Class<? extends Identifiable> clazz : TREE_CLASSES) {
                // Each class is searched on its own, and the nodes come back as one flat list in
                // which this method links no node to another.
                for (Identifiable item : gr.searchByPartialName(clazz, request.getSearchText())) {
                    nodes.add(inventoryNodeService.create(item));
                }
            }
            return nodes;
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * The machines of the item whose name path starts with the given one.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public List<InventoryNode> getVirtualMachines(Long hypervisorId, String path) throws Exception {
        List<InventoryNode> nodes = new ArrayList<>();
        for (VirtualMachine vm : gr.getAll(VirtualMachine.class)) {
            VmwareDiscoveryItem di = vm.getDiscoveryItem();
            // Machines without a discovery item are skipped, and a null hypervisorId matches none.
            // A null path is treated as an empty prefix, which every path starts with, so all
            // machines of that discovery item are returned.
            if (di != null && di.getId().equals(hypervisorId)
                    && pathConstructorService.create(vm, false, PathConstructorService.ATTRIBUTE.NAME, null).startsWith(path == null ? "" : path)) {
                nodes.add(inventoryNodeService.create(vm));
            }
        }
        return nodes;
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return VmwareDiscoveryItem.class;
    }

    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        // VMware adds nothing beyond the common data.
        convertCommonData(discoveryItem, dto);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            // The item must be a VmwareDiscoveryItem with non-null state info. Otherwise the cast
            // or the first state read throws, and the catch wraps the error.
            VmwareDiscoveryItem di = (VmwareDiscoveryItem) discoveryItem;
            String diVid = InventoryTypeService.toVid(di);
            StateInfo si = di.getStateInfo();
            // The DTO's target vid is the item's own vid. wasDiscoveredOnce is true once no create
            // is pending on the change status, and wasEdited is true while a change is pending.
            VmwareDiscoveryItemDto dto = (VmwareDiscoveryItemDto) new VmwareDiscoveryItemDto()
                    .setHost(di.getHost())
                    .setPort(di.getPort())
                    .setUsername(di.getUsername())
                    .setProxyTransporterVid(di.getProxyTransporterVid())
                    .setVid(diVid)
                    .setName(di.getName())
                    .setTargetVid(diVid)
                    .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, si.getState()))
                    .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, si.getStatus()))
                    .setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
                    .setPreventModification(Boolean.TRUE.equals(di.getPreventModification()))
                    .setLocked(lockService.isLocked(di))
                    .setWasDiscoveredOnce(!si.getChangeStatus().createIsPending())
                    .setWasEdited(si.getChangeStatus().changeIsPending())
                    .setProgress(si.getProgress());
            Alert alert = si.getAlert();
            // The alert fields stay unset when the state has no alert.
            if (alert != null) {
                dto.setAlertErrorCode(alert.getErrorCode())
                        .setAlertTitle(alert.getTitle())
                        .setAlertDescription(alert.getDescription());
            }
            // This cast is unchecked: the caller's T must be VmwareDiscoveryItemDto or a supertype
            // of it, or a ClassCastException follows at the caller.
            return (T) dto;
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }
}
