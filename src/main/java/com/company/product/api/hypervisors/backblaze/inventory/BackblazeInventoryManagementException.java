package com.company.product.api.hypervisors.backblaze.inventory;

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
