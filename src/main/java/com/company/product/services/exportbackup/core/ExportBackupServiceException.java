/*
 * Exception type for failed backup exports, offering the four usual constructors of
 * GenericServiceException.
 */
package com.company.product.services.exportbackup.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of a backup export.
 */
public class ExportBackupServiceException extends GenericServiceException {
    public ExportBackupServiceException() {
    }

    public ExportBackupServiceException(String message) {
        super(message);
    }

    /**
     * Use this constructor to keep the underlying failure as the cause.
     */
    public ExportBackupServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExportBackupServiceException(Throwable cause) {
        super(cause);
    }
}
