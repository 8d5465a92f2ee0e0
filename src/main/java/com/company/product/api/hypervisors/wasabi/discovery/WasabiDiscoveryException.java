/*
 * Checked exception for failures of the Wasabi discovery calls; the four constructors hand message
 * and cause unchanged to Exception, so either may be left out.
 */
package com.company.product.api.hypervisors.wasabi.discovery;

/**
 * Thrown by the remote API of the Wasabi discovery.
 */
@SuppressWarnings("serial")
public class WasabiDiscoveryException extends Exception {
    public WasabiDiscoveryException() {
    }

    public WasabiDiscoveryException(String message) {
        super(message);
    }

    public WasabiDiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }

    public WasabiDiscoveryException(Throwable cause) {
        super(cause);
    }
}
