/*
 * A checked exception for logging calls; its four constructors mirror those of Exception, taking a
 * message, a cause, both or neither.
 */
package com.company.product.api.services.util.logging;

/**
 * Thrown by the remote API of logging.
 */
@SuppressWarnings("serial")
public class LoggingManagementException extends Exception {
    public LoggingManagementException() {
    }

    public LoggingManagementException(String message) {
        super(message);
    }

    public LoggingManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public LoggingManagementException(Throwable cause) {
        super(cause);
    }
}
