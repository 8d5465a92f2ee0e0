/*
 * Builds inventory node DTOs from NAS discovery model objects, with one overloaded create for each
 * of three model types: discovery items, groups and file shares. Each overload copies the object's
 * id and name and derives the node's vid through InventoryTypeService.toVid before returning the
 * node.
 */
package com.company.product.hypervisors.nas.inventory.facade.factory;

import com.company.product.api.hypervisors.nas.inventory.model.NasDiscoveryItemNodeDto;
import com.company.product.api.hypervisors.nas.inventory.model.NasGroupNodeDto;
import com.company.product.api.hypervisors.nas.inventory.model.NasShareNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;
import com.company.product.services.licensing.utils.LicensingUtils;

import org.springframework.stereotype.Component;

@Component
public class NasInventoryNodeFactory extends AbstractInventoryNodeFactory {
    protected InventoryNode create(NasDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        // Discovery item nodes are marked replicable with a zero flag value, whatever the item's
        // own state; only accessibility is taken from the item.
        return new NasDiscoveryItemNodeDto().
                setIdentifier(discoveryItem.getId()).
                setVid(InventoryTypeService.toVid(discoveryItem)).
                setName(discoveryItem.getName()).
                setAccessible(discoveryItem.isAccessible()).
                setReplicable(true).
                setFlags(0L);
    }

    protected InventoryNode create(NasGroup group, boolean fillInExtendedInfo) {
        NasGroupNodeDto node = new NasGroupNodeDto(group.getId(), group.getName());
        node.setVid(InventoryTypeService.toVid(group));
        return node;
    }

    protected InventoryNode create(NasFileShare nasFileShare, boolean fillInExtendedInfo) {
        // The share node is built from the share's uuid, its capacity and its licensed unit
        // identifiers, which LicensingUtils.collectLidSet gathers into a set; the separate
        // identifier is set afterwards.
        NasShareNodeDto node = new NasShareNodeDto(nasFileShare.getUuid(), nasFileShare.getCapacity(),
                LicensingUtils.collectLidSet(nasFileShare.getLicensedUnitIdentifiers()));
        node.setIdentifier(nasFileShare.getId()).
                setVid(InventoryTypeService.toVid(nasFileShare)).
                setName(nasFileShare.getName()).
                setSubType(InventoryTypeService.getSubType(nasFileShare)).
                setAccessible(nasFileShare.isAccessible());
        return node;
    }
}
