/*
 * A checked exception of the vCloud discovery API with the four standard Exception constructors.
 * The cause-only constructor takes its message from the cause's toString.
 */
package com.company.product.api.hypervisors.vcloud.discovery;

/**
 * Thrown by the remote API of the vCloud discovery.
 */
@SuppressWarnings("serial")
public class VcloudDiscoveryException extends Exception {
    public VcloudDiscoveryException() {
    }

    public VcloudDiscoveryException(String message) {
        super(message);
    }

    public VcloudDiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }

    public VcloudDiscoveryException(Throwable cause) {
        super(cause);
    }
}
