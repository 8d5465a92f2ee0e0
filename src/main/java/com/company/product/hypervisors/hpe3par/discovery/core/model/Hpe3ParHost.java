package com.company.product.hypervisors.hpe3par.discovery.core.model;

public class Hpe3ParHost {
}
