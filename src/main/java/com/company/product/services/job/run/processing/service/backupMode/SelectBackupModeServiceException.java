/*
 * Checked exception that the backup mode selection service throws for any failure, usually
 * wrapping the original throwable as its cause.
 */
package com.company.product.services.job.run.processing.service.backupMode;

public class SelectBackupModeServiceException extends Exception {

    public SelectBackupModeServiceException() {
        super();
    }

    public SelectBackupModeServiceException(String message) {
        super(message);
    }

    public SelectBackupModeServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The service uses this constructor to wrap each Throwable it catches.
     */
    public SelectBackupModeServiceException(Throwable cause) {
        super(cause);
    }

    public SelectBackupModeServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
