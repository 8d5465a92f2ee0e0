/*
 * The checked exception declared by every TapeMediaPoolManagement method. Its constructors forward
 * message and cause to Exception, so getCause returns the wrapped failure.
 */
package com.company.product.api.services.tape.pool;

/**
 * Thrown by the remote API of tape media pools.
 */
@SuppressWarnings("serial")
public class TapeMediaPoolManagementException extends Exception {
    public TapeMediaPoolManagementException() {
    }

    public TapeMediaPoolManagementException(String message) {
        super(message);
    }

    public TapeMediaPoolManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeMediaPoolManagementException(Throwable cause) {
        super(cause);
    }
}
