package com.company.product.api.hypervisors.vmware.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A virtual machine in the VMware inventory tree.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VirtualMachineNodeDto extends InventoryNodeImpl {
}
