/*
 * Holds a view type enum and an optional rootNodeVid. Both are references, so an untouched request
 * has neither set.
 */
package com.company.product.api.services.inventory.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks for the inventory tree of a view, under the given root node or from the top when it has
 * none.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CollectInventoryRequest {
    private ApiConstants.INVENTORY_VIEW_TYPE viewType;
    private String rootNodeVid;
}
