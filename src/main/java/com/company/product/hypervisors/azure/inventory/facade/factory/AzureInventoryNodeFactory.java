/*
 * Builds inventory tree nodes for Azure discovery items and blob containers. Each overload copies
 * id, vid, name and accessibility onto the matching node DTO, and container nodes also carry blob
 * type, URL and metadata. Overloads are picked by the argument's static type.
 */
package com.company.product.hypervisors.azure.inventory.facade.factory;

import com.company.product.api.hypervisors.azure.inventory.model.AzureBlobContainerNodeDto;
import com.company.product.api.hypervisors.azure.inventory.model.AzureDiscoveryItemNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

@Component
public class AzureInventoryNodeFactory extends AbstractInventoryNodeFactory {


	protected InventoryNode create(AzureDiscoveryItem di, boolean fillInExtendedInfo) {
		AzureDiscoveryItemNodeDto node = new AzureDiscoveryItemNodeDto();
		return node
				.setIdentifier(di.getId())
				.setVid(InventoryTypeService.toVid(di))
				.setName(di.getName())
				.setAccessible(di.isAccessible());
	}

	protected InventoryNode create(AzureBlobContainer di, boolean fillInExtendedInfo) {
		AzureBlobContainerNodeDto node = new AzureBlobContainerNodeDto();
		// The container's type is stored as its string form, and the container-specific fields are
		// set before the common ones shared with discovery-item nodes.
		node.setBlobType(di.getType().toString())
				.setUrl(di.getUrl())
				.setMetadata(di.getMetadata());
		return node
				.setIdentifier(di.getId())
				.setVid(InventoryTypeService.toVid(di))
				.setName(di.getName())
				.setAccessible(di.isAccessible());
	}

}
