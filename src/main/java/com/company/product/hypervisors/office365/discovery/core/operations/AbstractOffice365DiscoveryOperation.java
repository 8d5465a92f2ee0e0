package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

/**
 * Shared supertype for the Office 365 discovery operations; declares no members of its own.
 */
public abstract class AbstractOffice365DiscoveryOperation extends AbstractDiscoveryOperation {
}
