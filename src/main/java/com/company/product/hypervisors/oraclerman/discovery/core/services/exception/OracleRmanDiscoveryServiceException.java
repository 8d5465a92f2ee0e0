/*
 * Exception of the Oracle RMAN discovery service, made from a message, a cause or both, each
 * passed unchanged to GenericServiceException.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

public class OracleRmanDiscoveryServiceException extends GenericServiceException {

    public OracleRmanDiscoveryServiceException(String message) {
        super(message);
    }

    public OracleRmanDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public OracleRmanDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
