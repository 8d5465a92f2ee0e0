/*
 * A checked exception of the VMware discovery API with the four standard Exception constructors.
 * The cause-only constructor takes its message from the cause's toString.
 */
package com.company.product.api.hypervisors.vmware.discovery;

/**
 * Thrown by the remote API of the VMware discovery.
 */
@SuppressWarnings("serial")
public class VmwareDiscoveryException extends Exception {
    public VmwareDiscoveryException() {
    }

    public VmwareDiscoveryException(String message) {
        super(message);
    }

    public VmwareDiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }

    public VmwareDiscoveryException(Throwable cause) {
        super(cause);
    }
}
