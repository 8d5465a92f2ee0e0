/*
 * Checked error type that the inventory collectors throw, either with a localized message or
 * wrapping the failure that ended a call.
 */
package com.company.product.services.inventory.facade.collector;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Error type of the inventory collectors.
 */
public class InventoryCollectorException extends GenericServiceException {

    public InventoryCollectorException() {
        super();
    }

    public InventoryCollectorException(String message) {
        super(message);
    }

    public InventoryCollectorException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Used by the collectors' catch blocks to wrap any Throwable as the cause.
     */
    public InventoryCollectorException(Throwable cause) {
        super(cause);
    }
}
