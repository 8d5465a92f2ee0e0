/*
 * Signals a failure of the self-backup service by extending GenericServiceException; its four
 * constructors only pass the message and cause through to the parent and add no state.
 */
package com.company.product.services.selfbackup.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the management server's self-backup or its restore.
 */
public class SelfBackupServiceException extends GenericServiceException {
    public SelfBackupServiceException() {
    }

    public SelfBackupServiceException(String message) {
        super(message);
    }

    public SelfBackupServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SelfBackupServiceException(Throwable cause) {
        super(cause);
    }
}
