/*
 * Checked exception of the NAS discovery API; it offers only the message and the cause
 * constructors.
 */
package com.company.product.api.hypervisors.nas.discovery;

/**
 * Thrown by the remote API of the NAS discovery.
 */
@SuppressWarnings("serial")
public class NasDiscoveryException extends Exception {
    public NasDiscoveryException(String message) {
        super(message);
    }

    public NasDiscoveryException(Throwable cause) {
        super(cause);
    }
}
