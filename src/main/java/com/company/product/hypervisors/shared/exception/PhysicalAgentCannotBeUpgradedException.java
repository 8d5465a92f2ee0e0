/*
 * Checked exception signalling that a physical agent cannot be upgraded, with the reason given in
 * its message. Each constructor only forwards its arguments to the matching Exception constructor
 * (the no-argument one implicitly), so it adds no state of its own.
 */
package com.company.product.hypervisors.shared.exception;

/**
 * Exception raised when physical agent can't be upgraded for reason written in message
 *
 */
public class PhysicalAgentCannotBeUpgradedException extends Exception {
    public PhysicalAgentCannotBeUpgradedException() {

    }

    public PhysicalAgentCannotBeUpgradedException(String message) {
        super(message);
    }

    public PhysicalAgentCannotBeUpgradedException(String message, Throwable cause) {
        super(message, cause);
    }

    public PhysicalAgentCannotBeUpgradedException(Throwable cause) {
        super(cause);
    }

    public PhysicalAgentCannotBeUpgradedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
