/*
 * Base class for the S3-compatible discovery operations. It adds an injected volatile object
 * service to what the shared discovery operation base already provides.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractS3CompatibleDiscoveryOperation extends AbstractDiscoveryOperation {
    // @formatter:off
    @Autowired protected VolatileObjectService volatileObjectService;
    // @formatter:on
}
