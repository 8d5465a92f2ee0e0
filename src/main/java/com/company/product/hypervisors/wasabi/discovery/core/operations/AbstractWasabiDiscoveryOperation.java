/*
 * Base for the Wasabi discovery operations: it extends the shared discovery operation and gives
 * each subclass an injected VolatileObjectService.
 */
package com.company.product.hypervisors.wasabi.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.springframework.beans.factory.annotation.Autowired;

abstract public class AbstractWasabiDiscoveryOperation extends AbstractDiscoveryOperation {

    @Autowired
    protected VolatileObjectService volatileObjectService;

}
