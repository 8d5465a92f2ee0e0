package com.company.product.api.hypervisors.office365.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

/**
 * A folder of an Exchange mailbox in the inventory tree. Folders keep the order of the mailbox.
 */
public class ExchangeFolderNodeDto extends InventoryNodeImpl {
}
