package com.company.product.hypervisors.vmware.savepoint.core;

public class VmwareSavepointMetadata {
}
