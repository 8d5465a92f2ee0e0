/*
 * Builds the inventory search query for HPE 3PAR discovery items by passing the table name, the
 * hypervisor type and the search text to the shared query template.
 */
package com.company.product.hypervisors.hpe3par.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

/**
 * Inventory search over the hpe3par_DiscoveryItems table, limited to the HPE3PAR hypervisor type.
 */
public class InventoryHpe3ParQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(String searchText) {
        // The search text goes to the template unchanged, and this builder adds nothing of its own
        // beyond these arguments.
        return buildQueryTemplate("hpe3par_DiscoveryItems", CommonConstants.HvType.HPE3PAR, null, searchText);
    }
}
