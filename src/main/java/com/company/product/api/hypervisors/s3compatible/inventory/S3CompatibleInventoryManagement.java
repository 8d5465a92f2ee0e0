package com.company.product.api.hypervisors.s3compatible.inventory;

public interface S3CompatibleInventoryManagement {
}
