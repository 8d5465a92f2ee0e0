/*
 * Supplies the inventory search query for S3-compatible accounts by filling the shared template
 * with the discovery item source name, hypervisor type and search text, passing null as the third
 * argument.
 */
package com.company.product.hypervisors.s3compatible.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryS3CompatibleQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(String searchText) {
        return buildQueryTemplate("s3Compatible_DiscoveryItems", CommonConstants.HvType.S3_COMPATIBLE, null, searchText);
    }

}
