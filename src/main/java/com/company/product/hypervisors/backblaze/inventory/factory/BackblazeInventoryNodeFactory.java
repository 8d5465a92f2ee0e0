/*
 * Builds inventory tree nodes for Backblaze accounts and buckets, copying id, type vid, name and
 * accessibility into a node DTO specific to each kind.
 */
package com.company.product.hypervisors.backblaze.inventory.factory;

import com.company.product.api.hypervisors.backblaze.inventory.dto.BackblazeDiscoveryItemNodeDto;
import com.company.product.api.hypervisors.backblaze.inventory.dto.BucketNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

@Component
public class BackblazeInventoryNodeFactory extends AbstractInventoryNodeFactory
{

	protected InventoryNode create( BackblazeDiscoveryItem di, boolean fillInExtendedInfo )
	{
		BackblazeDiscoveryItemNodeDto node = new BackblazeDiscoveryItemNodeDto();
		// Each setter returns the node, so the chained result is the filled DTO.
		return node.setIdentifier( di.getId() )
			.setVid( InventoryTypeService.toVid( di ) )
			.setName( di.getName() )
			.setAccessible( di.isAccessible() );
	}

	protected InventoryNode create( BackblazeBucket bucket, boolean fillInExtendedInfo )
	{
		BucketNodeDto node = new BucketNodeDto();
		// Bucket nodes always report no transporter.
		node.setHasTransporter( false );
		return node.setIdentifier( bucket.getId() )
			.setVid( InventoryTypeService.toVid( bucket ) )
			.setName( bucket.getName() )
			.setAccessible( bucket.isAccessible() );
	}

}
