/*
 * Carries the vids as a String array, which stays null until setVids runs.
 */
package com.company.product.api.services.inventory.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks for the paths of the given objects in the inventory tree.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CollectInventoryPathRequest {
    private String[] vids;
}
