package com.company.product.hypervisors.hpe3par.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

/**
 * Base 3PAR operation.
 */
public abstract class AbstractHpe3ParDiscoveryOperation extends AbstractDiscoveryOperation {

}
