/*
 * Inventory node of one blob container, adding its blob type, URL and metadata text to the
 * identifier and name inherited from InventoryNodeImpl.
 */
package com.company.product.api.hypervisors.azure.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A blob container of an Azure storage account in the inventory tree, with its URL and metadata.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AzureBlobContainerNodeDto extends InventoryNodeImpl {
    private String blobType;
    private String url;
    private String metadata;
}
