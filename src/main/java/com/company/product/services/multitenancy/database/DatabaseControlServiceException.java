/*
 * Checked exception that DatabaseControlService throws for an unsupported dialect, a refused or
 * failed tenant enable, and a failed close; each constructor passes its arguments to Exception.
 */
package com.company.product.services.multitenancy.database;

public class DatabaseControlServiceException extends Exception {

    public DatabaseControlServiceException() {
    }

    public DatabaseControlServiceException(String message) {
        super(message);
    }

    public DatabaseControlServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatabaseControlServiceException(Throwable cause) {
        super(cause);
    }

    public DatabaseControlServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
