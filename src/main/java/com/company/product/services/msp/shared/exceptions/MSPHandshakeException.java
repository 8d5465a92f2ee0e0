/*
 * Exception for failures in the MSP handshake; each of its four constructors passes its message,
 * cause or both unchanged to GenericServiceException.
 */
package com.company.product.services.msp.shared.exceptions;

import com.company.product.services.core.service.GenericServiceException;

public class MSPHandshakeException extends GenericServiceException {

    public MSPHandshakeException() {
        super();
    }

    public MSPHandshakeException(String message) {
        super(message);
    }

    public MSPHandshakeException(String message, Throwable cause) {
        super(message, cause);
    }

    public MSPHandshakeException(Throwable cause) {
        super(cause);
    }
}
