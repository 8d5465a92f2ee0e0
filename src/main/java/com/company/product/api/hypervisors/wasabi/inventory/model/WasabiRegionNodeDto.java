/*
 * Inventory tree node for one region of a Wasabi account, extending the common node with a
 * transporter flag and the account type kept as text.
 */
package com.company.product.api.hypervisors.wasabi.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A region of a Wasabi account in the inventory tree, with the type of its account.
 */
@Getter
@Setter
@Accessors(chain = true)
public class WasabiRegionNodeDto extends InventoryNodeImpl {
    private boolean hasTransporter;
    private String accountType;
}
