/*
 * A checked exception, so each registration API method must declare it. Its four constructors hand
 * the message and cause straight to Exception.
 */
package com.company.product.api.services.registration;

/**
 * Thrown by the remote API of product registration.
 */
@SuppressWarnings("serial")
public class RegistrationManagementException extends Exception {
    public RegistrationManagementException() {
    }

    public RegistrationManagementException(String message) {
        super(message);
    }

    public RegistrationManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public RegistrationManagementException(Throwable cause) {
        super(cause);
    }
}
