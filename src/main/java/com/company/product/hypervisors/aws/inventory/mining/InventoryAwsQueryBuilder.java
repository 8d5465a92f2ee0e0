/*
 * Builds the inventory search query for AWS by filling the shared template with the AWS
 * discovery-items table, the AWS hypervisor type and the search text.
 */
package com.company.product.hypervisors.aws.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryAwsQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(String searchText) {
        return buildQueryTemplate("aws_DiscoveryItems", CommonConstants.HvType.AWS, null, searchText);
    }

}
