/*
 * Builds the inventory tree for account types whose items sit in regions, from three classes a
 * subclass supplies. getChildren holds the whole shape: no parent gives all accounts, an account
 * gives its regions found by the discoveryItem attribute, and a region gives its items found by
 * the region attribute. collect walks that tree recursively from a root. listChildren returns only
 * one level and filters it by type. Only the default inventory view is offered.
 */
package com.company.product.hypervisors.shared.inventory;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.collector.AbstractInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.util.lock.LockService;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * The inventory of the cloud accounts whose items sit in regions: the accounts, their regions and
 * the items (instances or buckets) of each region.
 */
public abstract class AbstractRegionInventoryCollector extends AbstractInventoryCollector {

    @Autowired
    protected LockService lockService;

    /**
     * Must be a class with a discoveryItem attribute, since getChildren queries regions by it.
     */
    protected abstract Class<?> getRegionClass();

    /**
     * Must be a class with a region attribute, since getChildren queries items by it.
     */
    protected abstract Class<?> getItemClass();

    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(ApiConstants.INVENTORY_VIEW_TYPE.DEFAULT);
    }

    /**
     * The tree under the given root, or of all accounts.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            Identifiable root = request.getRootNodeVid() == null ? null : InventoryUtils.get(gr, request.getRootNodeVid());
            return collectChildren(root);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    private List<InventoryNode> collectChildren(Identifiable item) throws Exception {
        List<InventoryNode> nodes = new ArrayList<>();
        // Depth first: each node gets its full subtree before it is added. With no root given, a
        // tree of one account, two regions and three buckets gives one top node with two children
        // holding three leaves in all.
        for (Identifiable child : getChildren(item)) {
            InventoryNode node = inventoryNodeService.create(child);
            node.setChildren(collectChildren(child));
            nodes.add(node);
        }
        return nodes;
    }

    @Override
    protected InventoryNode listChildren(Long id, String type, Set<String> includeTypes, Set<String> excludeTypes, List<String> selectedItems,
            List<DataFilterCriterion> additionalFilters) throws Exception {
        // A null id gives a blank node whose children are the accounts.
        Identifiable item = id == null ? null : InventoryUtils.get(gr, InventoryTypeService.toVid(type, id));
        InventoryNode node = item == null ? new InventoryNodeImpl() : inventoryNodeService.create(item);
        List<InventoryNode> children = new ArrayList<>();
        for (Identifiable child : getChildren(item)) {
            String childType = InventoryTypeService.getTypeInfoFromInstance(child).getTypeName();
            // A null or empty include set allows every type, and exclusion is checked after
            // inclusion. For example, no include set and an exclude set holding the bucket type
            // keeps regions and drops buckets.
            if ((includeTypes == null || includeTypes.isEmpty() || includeTypes.contains(childType))
                    && (excludeTypes == null || !excludeTypes.contains(childType))) {
                children.add(inventoryNodeService.create(child));
            }
        }
        node.setChildren(children);
        return node;
    }

    /**
     * The accounts under no object, the regions of an account, the items of a region.
     */
    private List<Identifiable> getChildren(Identifiable item) {
        // Objects of any other class, items included, have no children here.
        if (item == null) {
            return (List<Identifiable>) gr.getAll(getDiscoveryItemClass());
        } else if (getDiscoveryItemClass().isInstance(item)) {
            return (List<Identifiable>) gr.getMultipleByAttribute(getRegionClass(), null, "discoveryItem", item);
        } else if (getRegionClass().isInstance(item)) {
            return (List<Identifiable>) gr.getMultipleByAttribute(getItemClass(), null, "region", item);
        }
        return new ArrayList<>();
    }

    @Override
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        return null;
    }

    @Override
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws Exception {
        return null;
    }

    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        // Only the common data is copied; region-based accounts add no specific detail at this
        // point.
        convertCommonData(discoveryItem, dto);
    }
}
