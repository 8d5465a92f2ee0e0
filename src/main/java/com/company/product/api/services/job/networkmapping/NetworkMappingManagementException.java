/*
 * Checked exception of the network mapping API, with the four usual constructors that pass message
 * and cause to Exception. Because it is checked, callers must declare or catch it.
 */
package com.company.product.api.services.job.networkmapping;

/**
 * Thrown by the remote API of network mappings.
 */
@SuppressWarnings("serial")
public class NetworkMappingManagementException extends Exception {
    public NetworkMappingManagementException() {
    }

    public NetworkMappingManagementException(String message) {
        super(message);
    }

    public NetworkMappingManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public NetworkMappingManagementException(Throwable cause) {
        super(cause);
    }
}
