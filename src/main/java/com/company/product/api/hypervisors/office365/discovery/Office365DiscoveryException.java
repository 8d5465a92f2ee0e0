/*
 * Checked exception thrown by every Office365Discovery method; its four constructors pass a
 * message and a cause straight to Exception.
 */
package com.company.product.api.hypervisors.office365.discovery;

public class Office365DiscoveryException extends Exception {
    public Office365DiscoveryException() {
    }

    public Office365DiscoveryException(String message) {
        super(message);
    }

    public Office365DiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }

    public Office365DiscoveryException(Throwable cause) {
        super(cause);
    }
}
