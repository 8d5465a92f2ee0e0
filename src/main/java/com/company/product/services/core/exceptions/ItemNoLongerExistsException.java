/*
 * Unchecked exception with the usual four RuntimeException constructors and no state of its own.
 */
package com.company.product.services.core.exceptions;

/**
 * Thrown when an item that a caller refers to is not (or no longer) in the database.
 */
public class ItemNoLongerExistsException extends RuntimeException {

    public ItemNoLongerExistsException() {
        super();
    }

    public ItemNoLongerExistsException(String message) {
        super(message);
    }

    /**
     * Keeps the lower-level failure as the cause, so its stack trace is reported along with this
     * one.
     */
    public ItemNoLongerExistsException(String message, Throwable cause) {
        super(message, cause);
    }

    public ItemNoLongerExistsException(Throwable cause) {
        super(cause);
    }
}
