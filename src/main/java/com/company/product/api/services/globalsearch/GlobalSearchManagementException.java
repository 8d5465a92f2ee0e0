/*
 * Checked exception for the global search API. It offers the same four constructors as Exception:
 * none, message, message with cause, and cause alone.
 */
package com.company.product.api.services.globalsearch;

/**
 * Thrown by the remote API of the global search.
 */
@SuppressWarnings("serial")
public class GlobalSearchManagementException extends Exception {
    public GlobalSearchManagementException() {
    }

    public GlobalSearchManagementException(String message) {
        super(message);
    }

    public GlobalSearchManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public GlobalSearchManagementException(Throwable cause) {
        super(cause);
    }
}
