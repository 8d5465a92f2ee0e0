/*
 * Pairs the inherited node fields with one SavepointExtendedNodeInfo, which stays null until it is
 * set.
 */
package com.company.product.api.services.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SavepointNode extends InventoryNodeImpl {
    private SavepointExtendedNodeInfo extendedInfo;
}
