/*
 * Checked exception with the four standard Exception constructors. Each passes its message and
 * cause straight to the superclass; the no-argument one leaves both null.
 */
package com.company.product.api.services.agent;

/**
 * Thrown by the remote API of VM agent discovery.
 */
@SuppressWarnings("serial")
public class VmAgentDiscoveryException extends Exception {
    public VmAgentDiscoveryException() {
    }

    public VmAgentDiscoveryException(String message) {
        super(message);
    }

    public VmAgentDiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }

    public VmAgentDiscoveryException(Throwable cause) {
        super(cause);
    }
}
