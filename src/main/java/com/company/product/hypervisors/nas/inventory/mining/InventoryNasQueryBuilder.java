/*
 * Builds the NAS inventory search query by filling the shared template with the NAS discovery
 * items source, the NAS hypervisor type and the caller's search text.
 */
package com.company.product.hypervisors.nas.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryNasQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(String searchText) {
        return buildQueryTemplate("nas_DiscoveryItems", CommonConstants.HvType.NAS, null, searchText);
    }
}
