/*
 * Holds the view type enum and the searchText string, both null until set through chained setters.
 */
package com.company.product.api.services.inventory.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks for the objects of a view whose name contains the search text.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SearchInventoryRequest {
    private ApiConstants.INVENTORY_VIEW_TYPE viewType;
    private String searchText;
}
