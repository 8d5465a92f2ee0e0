/*
 * Builds the Backblaze inventory search query from the shared template, passing the discovery
 * items table, the Backblaze hypervisor type, null and the search text.
 */
package com.company.product.hypervisors.backblaze.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryBackblazeQueryBuilder implements InventoryHypervisorQueryBuilder
{

	@Override
	public String buildQuery( String searchText )
	{
		return buildQueryTemplate( "backblaze_DiscoveryItems", CommonConstants.HvType.BACKBLAZE, null, searchText );
	}

}
