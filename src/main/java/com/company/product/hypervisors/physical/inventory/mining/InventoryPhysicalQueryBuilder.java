/*
 * Builds the physical-machine inventory search query by passing buildQueryTemplate a fixed item
 * table name, the PHYSICAL hypervisor type, a tenant column name and the caller's search text.
 */
package com.company.product.hypervisors.physical.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryPhysicalQueryBuilder implements InventoryHypervisorQueryBuilder {

   @Override
   public String buildQuery(String searchText) {
      return buildQueryTemplate(
         "physical_DiscoveryItems", 
         CommonConstants.HvType.PHYSICAL, 
         "MASTERTENANTVID",
         searchText);
   }
}
