/*
 * Checked exception of the Backblaze B2 inventory API, with the usual four constructors, so a
 * failure can carry a message, a wrapped cause, both or neither.
 */
package com.company.product.api.hypervisors.backblaze.inventory;

/**
 * Thrown by the remote API of the Backblaze B2 inventory.
 */
@SuppressWarnings("serial")
public class BackblazeInventoryManagementException extends Exception {
    public BackblazeInventoryManagementException() {
    }

    public BackblazeInventoryManagementException(String message) {
        super(message);
    }

    public BackblazeInventoryManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public BackblazeInventoryManagementException(Throwable cause) {
        super(cause);
    }
}
