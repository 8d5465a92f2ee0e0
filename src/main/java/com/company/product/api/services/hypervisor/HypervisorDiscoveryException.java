/*
 * Extends Exception, so it is checked, and every HypervisorDiscovery method declares it. Its
 * constructors hand message and cause to Exception unchanged.
 */
package com.company.product.api.services.hypervisor;

/**
 * Thrown by the remote API of the discovery items.
 */
@SuppressWarnings("serial")
public class HypervisorDiscoveryException extends Exception {
    public HypervisorDiscoveryException() {
    }

    public HypervisorDiscoveryException(String message) {
        super(message);
    }

    public HypervisorDiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }

    public HypervisorDiscoveryException(Throwable cause) {
        super(cause);
    }
}
