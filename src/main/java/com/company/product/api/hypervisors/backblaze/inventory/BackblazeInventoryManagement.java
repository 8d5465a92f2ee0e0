package com.company.product.api.hypervisors.backblaze.inventory;

public interface BackblazeInventoryManagement {
}
