/*
 * Builds the inventory search query for Office 365 discovery items by handing the table name,
 * hypervisor type and search text to the shared query template.
 */
package com.company.product.hypervisors.office365.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryOffice365QueryBuilder implements InventoryHypervisorQueryBuilder {
	@Override
	public String buildQuery(String search) {
		return this.buildQueryTemplate("office365_DiscoveryItems", CommonConstants.HvType.OFFICE365, null, search);
	}
}
