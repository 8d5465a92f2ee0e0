/*
 * Checked exception for the authentication API, with the four usual constructors. Each forwards
 * its message and cause to Exception untouched; the no-argument form leaves both null.
 */
package com.company.product.api.services.authentication;

/**
 * Thrown by the remote API of login, user credentials and two-factor authentication.
 */
@SuppressWarnings("serial")
public class AuthenticationManagementException extends Exception {
    public AuthenticationManagementException() {
    }

    public AuthenticationManagementException(String message) {
        super(message);
    }

    public AuthenticationManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticationManagementException(Throwable cause) {
        super(cause);
    }
}
