/*
 * Registers an H2 variant of InventoryMiningDao as a Spring repository, adding nothing to the
 * inherited behaviour.
 */
package com.company.product.services.inventory.mining.integration.h2;

import com.company.product.services.inventory.mining.InventoryMiningDao;

import org.springframework.stereotype.Repository;

@Repository
public class H2InventoryMiningDao extends InventoryMiningDao {
}
