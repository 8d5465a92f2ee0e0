/*
 * The checked exception of acceptTimeChange. Its constructors forward message and cause to
 * Exception, like the other remote API exceptions.
 */
package com.company.product.api.services.timecounter;

/**
 * Thrown by the remote API of the time counter.
 */
@SuppressWarnings("serial")
public class TimeCounterManagementException extends Exception {
    public TimeCounterManagementException() {
    }

    public TimeCounterManagementException(String message) {
        super(message);
    }

    public TimeCounterManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public TimeCounterManagementException(Throwable cause) {
        super(cause);
    }
}
