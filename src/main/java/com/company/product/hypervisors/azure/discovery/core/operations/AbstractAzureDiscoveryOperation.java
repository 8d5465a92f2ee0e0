/*
 * Empty base type that places Azure discovery operations under the shared discovery-operation
 * superclass.
 */
package com.company.product.hypervisors.azure.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

public abstract class AbstractAzureDiscoveryOperation extends AbstractDiscoveryOperation {

	
}
