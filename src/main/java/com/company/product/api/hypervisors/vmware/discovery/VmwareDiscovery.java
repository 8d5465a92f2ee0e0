package com.company.product.api.hypervisors.vmware.discovery;

public class VmwareDiscovery {
}
