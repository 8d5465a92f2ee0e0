/*
 * Exception type for Nutanix discovery; its three constructors pass a message, a cause or both
 * unchanged to GenericServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

public class NutanixDiscoveryServiceException extends GenericServiceException {

    public NutanixDiscoveryServiceException(String message) {
        super(message);
    }

    public NutanixDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public NutanixDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
