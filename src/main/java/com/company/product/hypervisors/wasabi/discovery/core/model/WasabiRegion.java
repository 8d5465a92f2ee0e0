package com.company.product.hypervisors.wasabi.discovery.core.model;

public class WasabiRegion {
}
