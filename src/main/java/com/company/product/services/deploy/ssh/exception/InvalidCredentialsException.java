/*
 * Signals a rejected SSH login; as an SshCommunicationServiceException subtype it can be caught
 * alone or with other SSH failures.
 */
package com.company.product.services.deploy.ssh.exception;

/**
 * The host refused the user name and password or key.
 */
public class InvalidCredentialsException extends SshCommunicationServiceException {

    public InvalidCredentialsException() {
    }

    public InvalidCredentialsException(String message) {
        super(message);
    }

    public InvalidCredentialsException(Throwable cause) {
        super(cause);
    }
}
