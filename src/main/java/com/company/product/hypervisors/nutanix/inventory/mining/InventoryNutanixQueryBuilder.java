/*
 * Supplies the Nutanix inventory search query by passing its discovery-items source name, the
 * Nutanix hypervisor type and a null third argument to the shared query template.
 */
package com.company.product.hypervisors.nutanix.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryNutanixQueryBuilder implements InventoryHypervisorQueryBuilder {

	@Override
	public String buildQuery(String searchText) {
		return buildQueryTemplate("nutanix_DiscoveryItems", CommonConstants.HvType.NUTANIX, null, searchText);
	}
}
