/*
 * Builds the Oracle RMAN inventory search query by passing oraclerman_DiscoveryItems, the
 * ORACLERMAN hypervisor type, null and the search text to the shared template.
 */
package com.company.product.hypervisors.oraclerman.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryOracleRmanQueryBuilder implements InventoryHypervisorQueryBuilder {
    @Override
    public String buildQuery(String searchText) {
        return buildQueryTemplate("oraclerman_DiscoveryItems", CommonConstants.HvType.ORACLERMAN, null, searchText);

    }
}
