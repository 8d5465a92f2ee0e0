/*
 * Declares a checked exception, so every caller must catch or declare it; the four constructors
 * mirror those of Exception, so a lower-level failure can be passed on as the cause.
 */
package com.company.product.updater.database;

/**
 * Checked exception of the database management service and the updater that uses it.
 */
public class DatabaseManagementServiceException extends Exception {

    public DatabaseManagementServiceException() {
    }

    public DatabaseManagementServiceException(String message) {
        super(message);
    }

    public DatabaseManagementServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatabaseManagementServiceException(Throwable cause) {
        super(cause);
    }
}
