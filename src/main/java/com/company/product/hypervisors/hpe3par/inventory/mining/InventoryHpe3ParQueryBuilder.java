package com.company.product.hypervisors.hpe3par.inventory.mining;

public class InventoryHpe3ParQueryBuilder {
}
