package com.company.product.hypervisors.s3compatible.discovery.core.operations;

public class RefreshS3CompatibleDiscoveryItemOperation {
}
