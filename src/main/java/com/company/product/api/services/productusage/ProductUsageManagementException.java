/*
 * Checked exception of the product usage bundle calls; its constructors forward message and cause
 * to Exception and keep nothing else, so callers must catch or declare it.
 */
package com.company.product.api.services.productusage;

/**
 * Thrown by the remote API of product usage bundles.
 */
@SuppressWarnings("serial")
public class ProductUsageManagementException extends Exception {
    public ProductUsageManagementException() {
    }

    public ProductUsageManagementException(String message) {
        super(message);
    }

    public ProductUsageManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProductUsageManagementException(Throwable cause) {
        super(cause);
    }
}
