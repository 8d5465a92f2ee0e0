/*
 * Checked exception of the maintenance API, with four constructors that pass message and cause
 * straight to Exception.
 */
package com.company.product.api.services.maintenance;

/**
 * Thrown by the remote API of maintenance.
 */
@SuppressWarnings("serial")
public class MaintenanceManagementException extends Exception {
    public MaintenanceManagementException() {
    }

    public MaintenanceManagementException(String message) {
        super(message);
    }

    public MaintenanceManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public MaintenanceManagementException(Throwable cause) {
        super(cause);
    }
}
