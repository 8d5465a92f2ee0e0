/*
 * Checked exception that the selfBackup activity service raises, with the four usual constructors:
 * none, message only, message with cause, and cause only, where the cause also supplies the
 * message.
 */
package com.company.product.services.activity.core.integration.selfbackup.service;

/**
 * Failure of the selfBackup activity service.
 */
public class ActivitySelfBackupServiceException extends Exception {
    public ActivitySelfBackupServiceException() {
    }

    public ActivitySelfBackupServiceException(String message) {
        super(message);
    }

    public ActivitySelfBackupServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActivitySelfBackupServiceException(Throwable cause) {
        super(cause);
    }
}
