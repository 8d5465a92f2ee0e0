/*
 * Turns each vCloud model object into an InventoryNode that carries its id, vid, name and
 * accessibility. The six create overloads, one per model class, differ only in their parameter
 * type. All of them ignore fillInExtendedInfo and build the node through the one shared fill.
 */
package com.company.product.hypervisors.vcloud.inventory.facade.factory;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Builds the inventory nodes of the vCloud objects that jobs use as sources and targets: directors,
 * organizations, virtual datacenters, storage profiles, vApps and machines. None of them has
 * extended info.
 */
@Component
public class VcloudInventoryNodeFactory extends AbstractInventoryNodeFactory {

    /**
     * fillInExtendedInfo is ignored here and in every overload below, so both values give the same
     * node.
     */
    protected InventoryNode create(VcloudDirector director, boolean fillInExtendedInfo) {
        return fill(director);
    }

    protected InventoryNode create(Organization organization, boolean fillInExtendedInfo) {
        return fill(organization);
    }

    protected InventoryNode create(VirtualDatacenter vdc, boolean fillInExtendedInfo) {
        return fill(vdc);
    }

    protected InventoryNode create(VdcStorageProfile storageProfile, boolean fillInExtendedInfo) {
        return fill(storageProfile);
    }

    protected InventoryNode create(Vapp vapp, boolean fillInExtendedInfo) {
        return fill(vapp);
    }

    protected InventoryNode create(VirtualMachine vm, boolean fillInExtendedInfo) {
        return fill(vm);
    }

    /**
     * The bound requires both Identifiable and Hierarchical, so only model types that implement
     * both can be passed. Each call builds a new node, and the vid comes from
     * InventoryTypeService.toVid applied to the item itself.
     */
    private static <T extends Identifiable & Hierarchical> InventoryNode fill(T item) {
        return new InventoryNodeImpl().setIdentifier(item.getId())
                .setVid(InventoryTypeService.toVid(item))
                .setName(item.getName())
                .setAccessible(item.isAccessible());
    }
}
