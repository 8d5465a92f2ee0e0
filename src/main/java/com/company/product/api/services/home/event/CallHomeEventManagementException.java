/*
 * Checked exception extending Exception, so callers must catch or declare it. Each of its four
 * constructors forwards its message, cause or both unchanged to the Exception constructor of the
 * same shape.
 */
package com.company.product.api.services.home.event;

/**
 * Thrown by the remote API of call-home event bundles.
 */
@SuppressWarnings("serial")
public class CallHomeEventManagementException extends Exception {
    public CallHomeEventManagementException() {
    }

    public CallHomeEventManagementException(String message) {
        super(message);
    }

    public CallHomeEventManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public CallHomeEventManagementException(Throwable cause) {
        super(cause);
    }
}
