/*
 * Extends the inventory node with one disk's fields: its identifier, controller type, root and
 * boot flags, storage vid and path, a processing flag and an allocated amount.
 */
package com.company.product.api.services.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SavepointDiskNode extends InventoryNodeImpl {
    private String diskIdentifier;
    /**
     * Being a boxed Boolean it can be null, and Lombok names its accessors getIsRoot and
     * setIsRoot; isBoot follows the same pattern.
     */
    private Boolean isRoot;
    private String controllerType;
    private Boolean isBoot;
    private String storageVid;
    private String storagePath;
    private boolean canBeProcessed;
    private Long allocated;
}
