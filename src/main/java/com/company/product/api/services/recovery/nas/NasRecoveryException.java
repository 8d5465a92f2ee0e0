/*
 * A checked exception, so NAS remote API methods must declare it and callers must handle it. Its
 * four constructors pass the message and cause to Exception.
 */
package com.company.product.api.services.recovery.nas;

/**
 * Thrown by the remote API of NAS file recovery.
 */
@SuppressWarnings("serial")
public class NasRecoveryException extends Exception {
    public NasRecoveryException() {
    }

    public NasRecoveryException(String message) {
        super(message);
    }

    public NasRecoveryException(String message, Throwable cause) {
        super(message, cause);
    }

    public NasRecoveryException(Throwable cause) {
        super(cause);
    }
}
