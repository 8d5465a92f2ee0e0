/*
 * Service exception for discovery failures. It adds no fields and forwards its four constructor
 * forms (empty, message, message plus cause, cause) to GenericServiceException unchanged.
 */
package com.company.product.hypervisors.azure.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class AzureDiscoveryServiceException extends GenericServiceException {

    public AzureDiscoveryServiceException() {
    }

    public AzureDiscoveryServiceException(String message) {
        super(message);
    }

    public AzureDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AzureDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
