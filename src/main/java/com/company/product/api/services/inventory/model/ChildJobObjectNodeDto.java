/*
 * Points an inventory node at another InventoryNode as its target, with a TARGET_STORAGE_TYPE and
 * a sourceVid.
 */
package com.company.product.api.services.inventory.model;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class ChildJobObjectNodeDto extends InventoryNodeImpl {
    private InventoryNode target;
    private ApiConstants.TARGET_STORAGE_TYPE targetStorageType;
    private String sourceVid;

    /**
     * Sets only target and targetStorageType. sourceVid and every inherited field keep their null
     * or default values until set through setters.
     */
    public ChildJobObjectNodeDto(InventoryNode target, ApiConstants.TARGET_STORAGE_TYPE targetStorageType) {
        this.target = target;
        this.targetStorageType = targetStorageType;
    }
}
