/*
 * A checked exception that carries only a message; it has no constructor taking a cause.
 */
package com.company.product.services.authentication.runas;

/**
 * Thrown when the user of the account to run as does not exist.
 */
@SuppressWarnings("serial")
public class UserNotFoundException extends Exception {

    public UserNotFoundException(String message) {
        super(message);
    }
}
