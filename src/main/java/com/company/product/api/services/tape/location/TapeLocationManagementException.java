/*
 * The checked exception of the tape location API, declared by every method of
 * TapeLocationManagement. Each constructor passes message and cause to Exception unchanged.
 */
package com.company.product.api.services.tape.location;

/**
 * Thrown by the remote API of tape locations.
 */
@SuppressWarnings("serial")
public class TapeLocationManagementException extends Exception {
    public TapeLocationManagementException() {
    }

    public TapeLocationManagementException(String message) {
        super(message);
    }

    public TapeLocationManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeLocationManagementException(Throwable cause) {
        super(cause);
    }
}
