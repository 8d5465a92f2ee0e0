package com.company.product.api.hypervisors.vmware.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An ESXi host in the VMware inventory tree.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EsxHostNodeDto extends InventoryNodeImpl {
}
