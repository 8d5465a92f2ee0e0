package com.company.product.api.plugin.plugins.aws.management;

import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;

/**
 * AWS operations outside job runs; removes the volatile objects (snapshots, instances) jobs left.
 */
public interface AwsManagementService extends SupportsVolatileObjectProcessing {
}
