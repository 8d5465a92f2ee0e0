/*
 * Signals an SSH connect or command timeout and exposes the wrapped cause's message for callers
 * that report the underlying failure.
 */
package com.company.product.services.deploy.ssh.exception;

/**
 * The host did not answer the connection or a command in time.
 */
public class TimeoutException extends SshCommunicationServiceException {

    public TimeoutException() {
    }

    public TimeoutException(String message) {
        super(message);
    }

    public TimeoutException(Throwable cause) {
        super(cause);
    }

    /**
     * The detail message of the cause, null when there is none.
     */
    public String getCausedDetailMessage() {
        // Null whenever the exception was built without a cause.
        return getCause() == null ? null : getCause().getMessage();
    }
}
