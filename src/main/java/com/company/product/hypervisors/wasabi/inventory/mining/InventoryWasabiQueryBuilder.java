/*
 * Supplies the Wasabi inventory search query by filling the shared template with the
 * wasabi_DiscoveryItems source, the Wasabi hypervisor type and the search text.
 */
package com.company.product.hypervisors.wasabi.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryWasabiQueryBuilder implements InventoryHypervisorQueryBuilder {

  @Override
  public String buildQuery(String searchText) {
    return buildQueryTemplate("wasabi_DiscoveryItems", CommonConstants.HvType.WASABI, null, searchText);
  }

}
