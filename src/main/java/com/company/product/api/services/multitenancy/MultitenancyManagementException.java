/*
 * Checked exception for failures in the multitenancy remote API; each of its four constructors
 * passes the message and cause unchanged to Exception.
 */
package com.company.product.api.services.multitenancy;

/**
 * Thrown by the remote API of multitenancy.
 */
@SuppressWarnings("serial")
public class MultitenancyManagementException extends Exception {
    public MultitenancyManagementException() {
    }

    public MultitenancyManagementException(String message) {
        super(message);
    }

    public MultitenancyManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public MultitenancyManagementException(Throwable cause) {
        super(cause);
    }
}
