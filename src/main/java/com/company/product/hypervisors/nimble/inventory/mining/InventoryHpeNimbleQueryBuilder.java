/*
 * Builds the inventory search query for HPE Nimble by passing the discovery item set name, the
 * HPE_NIMBLE hypervisor type, null and the search text to the shared template.
 */
package com.company.product.hypervisors.nimble.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryHpeNimbleQueryBuilder implements InventoryHypervisorQueryBuilder {

  @Override
  public String buildQuery(String searchValue) {
    return buildQueryTemplate("hpenimble_DiscoveryItems", CommonConstants.HvType.HPE_NIMBLE, null, searchValue);
  }

}
