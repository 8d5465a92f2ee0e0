package com.company.product.hypervisors.nimble.discovery.core.operation.refresh;

public class HpeNimbleVolumeAndDataStoreMappingOperation {
}
