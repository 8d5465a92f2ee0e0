/*
 * The failure declared by collect, getSourceInfo and getContainerName. DataCollectorService
 * catches any throw from collect for each hypervisor type and reports it, so one failing type does
 * not stop the listing.
 */
package com.company.product.services.aptare.core.integration;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Error type of the data collector integrations of the hypervisors.
 */
public class HypervisorCollectorServiceIntegrationException extends GenericServiceException {

    public HypervisorCollectorServiceIntegrationException() {
        super();
    }

    public HypervisorCollectorServiceIntegrationException(String message) {
        super(message);
    }

    public HypervisorCollectorServiceIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public HypervisorCollectorServiceIntegrationException(Throwable cause) {
        super(cause);
    }
}
