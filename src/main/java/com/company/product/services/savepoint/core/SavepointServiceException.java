/*
 * Checked exception for savepoint service failures. Its constructors pass straight through to
 * Exception, and SavepointRetentionMigrateService uses the cause-only form to wrap anything thrown
 * during its expiry calculation.
 */
package com.company.product.services.savepoint.core;

public class SavepointServiceException extends Exception {

    public SavepointServiceException() {
        super();
    }

    public SavepointServiceException(String message) {
        super(message);
    }

    public SavepointServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SavepointServiceException(Throwable cause) {
        super(cause);
    }

    public SavepointServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
