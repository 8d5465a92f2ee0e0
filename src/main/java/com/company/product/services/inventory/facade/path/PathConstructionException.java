/*
 * Checked exception declared by the path-building methods of PathConstructorService; its
 * constructors pass message and cause straight to Exception.
 */
package com.company.product.services.inventory.facade.path;

public class PathConstructionException extends Exception {
    public PathConstructionException() {
    }

    public PathConstructionException(String message) {
        super(message);
    }

    public PathConstructionException(String message, Throwable cause) {
        super(message, cause);
    }

    public PathConstructionException(Throwable cause) {
        super(cause);
    }
}
