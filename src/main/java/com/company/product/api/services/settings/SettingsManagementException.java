/*
 * The one checked exception for all three settings interfaces. Each constructor hands its message
 * and cause to Exception unchanged.
 */
package com.company.product.api.services.settings;

/**
 * Thrown by the remote API of settings.
 */
@SuppressWarnings("serial")
public class SettingsManagementException extends Exception {
    public SettingsManagementException() {
    }

    public SettingsManagementException(String message) {
        super(message);
    }

    public SettingsManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public SettingsManagementException(Throwable cause) {
        super(cause);
    }
}
