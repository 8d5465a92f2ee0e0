package com.company.product.api.services.inventory.model;

import com.company.product.api.constants.ApiConstants;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class ChildJobObjectNodeDto extends InventoryNodeImpl {
    private InventoryNode target;
    private ApiConstants.TARGET_STORAGE_TYPE targetStorageType;
}
