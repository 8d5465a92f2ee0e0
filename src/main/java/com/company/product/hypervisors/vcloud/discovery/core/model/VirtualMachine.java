package com.company.product.hypervisors.vcloud.discovery.core.model;

public class VirtualMachine {
}
