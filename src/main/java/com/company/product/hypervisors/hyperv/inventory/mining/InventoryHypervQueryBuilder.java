/*
 * Supplies the Hyper-V inventory search query by reusing the shared template of
 * InventoryHypervisorQueryBuilder with the hyperv_DiscoveryItems source and the HYPERV hypervisor
 * type.
 */
package com.company.product.hypervisors.hyperv.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryHypervQueryBuilder implements InventoryHypervisorQueryBuilder {

	@Override
	public String buildQuery(String searchText) {
		// Builds the inventory search over hyperv_DiscoveryItems for the Hyper-V hypervisor type,
		// passing searchText through unchanged.
		return buildQueryTemplate("hyperv_DiscoveryItems", CommonConstants.HvType.HYPERV, null, searchText);
	}
}
