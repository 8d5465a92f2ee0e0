/*
 * Checked exception whose constructors mirror the four forms of Exception, so a cause passed in is
 * reachable through getCause.
 */
package com.company.product.api.services.inventory;

/**
 * Thrown by the remote API of the inventory.
 */
@SuppressWarnings("serial")
public class InventoryManagementException extends Exception {
    public InventoryManagementException() {
    }

    public InventoryManagementException(String message) {
        super(message);
    }

    public InventoryManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public InventoryManagementException(Throwable cause) {
        super(cause);
    }
}
