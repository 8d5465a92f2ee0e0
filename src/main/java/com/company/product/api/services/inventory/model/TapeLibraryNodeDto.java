/*
 * Adds a transporter vid and a cartridge count to the node; the all-args constructor takes them in
 * that order and sets no inherited field.
 */
package com.company.product.api.services.inventory.model;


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
public class TapeLibraryNodeDto extends InventoryNodeImpl {
    private String transporterVid;
    private Long cartridgeCount;
}
