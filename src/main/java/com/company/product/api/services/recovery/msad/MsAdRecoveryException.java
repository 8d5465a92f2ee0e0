/*
 * A checked exception, so each method of the Active Directory remote API must declare it. Its four
 * constructors hand the message and cause to Exception.
 */
package com.company.product.api.services.recovery.msad;

/**
 * Thrown by the remote API of Active Directory item recovery.
 */
@SuppressWarnings("serial")
public class MsAdRecoveryException extends Exception {
    public MsAdRecoveryException() {
    }

    public MsAdRecoveryException(String message) {
        super(message);
    }

    public MsAdRecoveryException(String message, Throwable cause) {
        super(message, cause);
    }

    public MsAdRecoveryException(Throwable cause) {
        super(cause);
    }
}
