/*
 * Common base for AWS discovery operations, adding the volatile object service that the destroy
 * operations use when destruction fails.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractAwsDiscoveryOperation extends AbstractDiscoveryOperation {
    @Autowired
    protected VolatileObjectService volatileObjectService;
}
