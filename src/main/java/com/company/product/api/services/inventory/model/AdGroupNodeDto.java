/*
 * Adds disabledByParent, kept apart from the inherited disabled flag and read as
 * isDisabledByParent.
 */
package com.company.product.api.services.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AdGroupNodeDto extends InventoryNodeImpl {
    private boolean disabledByParent;
}
