/*
 * Signals failures of the hypervisors' tenant discovery integrations.
 * AbstractTransporterTenantDiscoveryIntegration wraps in it any throwable that ends an assignment
 * request, and every constructor passes its message and cause unchanged to
 * GenericServiceException.
 */
package com.company.product.services.hypervisor.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Error type of the tenant discovery integrations of the hypervisors.
 */
public class HypervisorTenantDiscoveryIntegrationException extends GenericServiceException {

    public HypervisorTenantDiscoveryIntegrationException() {
        super();
    }

    public HypervisorTenantDiscoveryIntegrationException(String message) {
        super(message);
    }

    public HypervisorTenantDiscoveryIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public HypervisorTenantDiscoveryIntegrationException(Throwable cause) {
        super(cause);
    }
}
