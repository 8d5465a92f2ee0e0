/*
 * Supplies the shared query template with the Azure discovery item table and hypervisor type,
 * passing null as the third argument and the search text unchanged.
 */
package com.company.product.hypervisors.azure.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

/**
 * Inventory search over the azure_DiscoveryItems table, limited to the AZURE hypervisor type.
 */
public class InventoryAzureQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(String searchText) {
        return buildQueryTemplate("azure_DiscoveryItems", CommonConstants.HvType.AZURE, null, searchText);
    }
}
