package com.company.product.api.hypervisors.s3compatible.discovery;

public interface S3CompatibleDiscovery {
}
