/*
 * Checked failure of the NAS discovery services, built from a message, a cause or both and passed
 * up through GenericServiceException.
 */
package com.company.product.hypervisors.nas.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

public class NasDiscoveryServiceException extends GenericServiceException {

    public NasDiscoveryServiceException(String message) {
        super(message);
    }

    public NasDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public NasDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
