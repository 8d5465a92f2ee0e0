/*
 * Builds the vCloud inventory search query by handing the vcloud_DiscoveryItems name, the VCLOUD
 * hypervisor type, null and the search text to the inherited buildQueryTemplate.
 */
package com.company.product.hypervisors.vcloud.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryVcloudQueryBuilder implements InventoryHypervisorQueryBuilder {
	@Override
	public String buildQuery(String searchText) {
		return buildQueryTemplate("vcloud_DiscoveryItems", CommonConstants.HvType.VCLOUD, null, searchText);
	}
}
