/*
 * Turns discovered Wasabi discovery items and regions into inventory node DTOs. Both methods copy
 * the entity's id, name and accessibility and take the vid from InventoryTypeService. Regions also
 * record their parent discovery item's account type and are marked as having no transporter.
 */
package com.company.product.hypervisors.wasabi.inventory.facade.factory;

import com.company.product.api.hypervisors.wasabi.inventory.model.WasabiDiscoveryItemNodeDto;
import com.company.product.api.hypervisors.wasabi.inventory.model.WasabiRegionNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

@Component
public class WasabiInventoryNodeFactory extends AbstractInventoryNodeFactory {

  protected InventoryNode create(WasabiDiscoveryItem di, boolean fillInExtendedInfo) {
    WasabiDiscoveryItemNodeDto node = new WasabiDiscoveryItemNodeDto();
    return node.setIdentifier(di.getId()).setVid(InventoryTypeService.toVid(di)).setName(di.getName()).setAccessible(di.isAccessible());
  }

  protected InventoryNode create(WasabiRegion region, boolean fillInExtendedInfo) {
    WasabiRegionNodeDto node = new WasabiRegionNodeDto();
    // The account type is the enum constant name of the parent discovery item's type, so a region
    // whose discovery item or type is null fails here with a NullPointerException.
    node.setHasTransporter(false)
            .setAccountType(region.getDiscoveryItem().getType().name());

    return node.setIdentifier(region.getId())
            .setVid(InventoryTypeService.toVid(region))
            .setName(region.getName())
            .setAccessible(region.isAccessible());
  }
}
