package com.company.product.api.hypervisors.wasabi.inventory.model;

public class WasabiRegionNodeDto {
}
