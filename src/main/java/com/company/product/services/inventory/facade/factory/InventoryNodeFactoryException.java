/*
 * Checked error type that the inventory node factories throw, most often wrapping the failure that
 * came out of a create method.
 */
package com.company.product.services.inventory.facade.factory;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Error type of the inventory node factories.
 */
public class InventoryNodeFactoryException extends GenericServiceException {

    public InventoryNodeFactoryException() {
        super();
    }

    public InventoryNodeFactoryException(String message) {
        super(message);
    }

    public InventoryNodeFactoryException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Used by the factory dispatch to wrap the cause unwrapped from a reflective call.
     */
    public InventoryNodeFactoryException(Throwable cause) {
        super(cause);
    }
}
