package com.company.product.api.hypervisors.wasabi.discovery;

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
