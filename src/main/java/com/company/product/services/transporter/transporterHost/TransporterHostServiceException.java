/*
 * Exception through which TransporterHostService reports every failure; each constructor hands its
 * arguments unchanged to GenericServiceException, and the service uses only the one taking a
 * cause.
 */
package com.company.product.services.transporter.transporterHost;

import com.company.product.services.core.service.GenericServiceException;

public class TransporterHostServiceException extends GenericServiceException {

    public TransporterHostServiceException() {
    }

    public TransporterHostServiceException(String message) {
        super(message);
    }

    public TransporterHostServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransporterHostServiceException(Throwable cause) {
        super(cause);
    }
}
