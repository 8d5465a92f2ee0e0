/*
 * Builds the inventory mining search query for VMware discovery items by passing the VMware table
 * name, the hv type and the search text to the interface's buildQueryTemplate.
 */
package com.company.product.hypervisors.vmware.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryVmwareQueryBuilder implements InventoryHypervisorQueryBuilder {

	@Override
	public String buildQuery(String searchText) {
		// VMware discovery items (vCenters and standalone ESXi hosts) have no master vid column.
		return buildQueryTemplate("vmware_DiscoveryItems", CommonConstants.HvType.VMWARE, null, searchText);
	}
}
