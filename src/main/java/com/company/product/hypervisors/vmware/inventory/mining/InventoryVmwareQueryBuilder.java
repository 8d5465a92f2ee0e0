package com.company.product.hypervisors.vmware.inventory.mining;

public class InventoryVmwareQueryBuilder {
}
