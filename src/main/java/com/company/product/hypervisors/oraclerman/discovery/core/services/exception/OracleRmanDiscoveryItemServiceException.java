/*
 * Exception through which the Oracle RMAN discovery item service reports every failure; the
 * service wraps any Throwable with the cause-only constructor.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

public class OracleRmanDiscoveryItemServiceException extends GenericServiceException {

    public OracleRmanDiscoveryItemServiceException(String message) {
        super(message);
    }

    public OracleRmanDiscoveryItemServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public OracleRmanDiscoveryItemServiceException(Throwable cause) {
        super(cause);
    }
}
