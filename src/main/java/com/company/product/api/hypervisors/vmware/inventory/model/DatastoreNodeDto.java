package com.company.product.api.hypervisors.vmware.inventory.model;

public class DatastoreNodeDto {
}
