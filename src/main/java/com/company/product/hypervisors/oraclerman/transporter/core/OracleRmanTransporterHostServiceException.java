/*
 * Signals failures in the RMAN transporter host lookups. Each constructor forwards its message,
 * its cause or both to GenericServiceException, and the no-argument one passes neither.
 */
package com.company.product.hypervisors.oraclerman.transporter.core;

import com.company.product.services.core.service.GenericServiceException;

public class OracleRmanTransporterHostServiceException extends GenericServiceException {
    public OracleRmanTransporterHostServiceException() {
    }

    public OracleRmanTransporterHostServiceException(String message) {
        super(message);
    }

    public OracleRmanTransporterHostServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public OracleRmanTransporterHostServiceException(Throwable cause) {
        super(cause);
    }
}
