/*
 * Checked exception for the product configuration API. Its constructors pass a message, a cause,
 * both or neither straight to Exception, so the stack trace keeps the underlying failure.
 */
package com.company.product.api.services.configuration;

/**
 * Thrown by the remote API of the product configuration.
 */
@SuppressWarnings("serial")
public class ConfigurationInfoManagementException extends Exception {
    public ConfigurationInfoManagementException() {
    }

    public ConfigurationInfoManagementException(String message) {
        super(message);
    }

    public ConfigurationInfoManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigurationInfoManagementException(Throwable cause) {
        super(cause);
    }
}
