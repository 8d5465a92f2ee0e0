/*
 * Checked exception shared by the disk mount, agent session and SQL recovery calls; the
 * constructors only forward message and cause to Exception.
 */
package com.company.product.api.services.recovery;

/**
 * Thrown by the remote API of disk mount and agent based item recovery.
 */
@SuppressWarnings("serial")
public class RtsItemRecoveryException extends Exception {
    public RtsItemRecoveryException() {
    }

    public RtsItemRecoveryException(String message) {
        super(message);
    }

    public RtsItemRecoveryException(String message, Throwable cause) {
        super(message, cause);
    }

    public RtsItemRecoveryException(Throwable cause) {
        super(cause);
    }
}
