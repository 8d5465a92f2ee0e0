/*
 * Checked exception for the activity export-backup service, with the standard Exception
 * constructors that pass a message, a cause, or both straight to the superclass.
 */
package com.company.product.services.activity.core.integration.exportbackup.service;

public class ActivityExportBackupServiceException extends Exception {
    public ActivityExportBackupServiceException() {
    }

    public ActivityExportBackupServiceException(String message) {
        super(message);
    }

    public ActivityExportBackupServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivityExportBackupServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * Lets callers turn off suppressed-exception recording and stack-trace capture.
     */
    public ActivityExportBackupServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
