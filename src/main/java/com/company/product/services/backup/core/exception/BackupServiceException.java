/*
 * Checked failure type for backup repository and backup object operations. Besides the usual
 * message and cause constructors, it carries a silent flag that defaults to false.
 */
package com.company.product.services.backup.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of a backup repository or backup object operation.
 */
public class BackupServiceException extends GenericServiceException {
    /**
     * The user already learns of the failure another way (the repository state), so no alarm of
     * its own is needed.
     */
    private boolean silent;

    public BackupServiceException() {
    }

    public BackupServiceException(String message) {
        super(message);
    }

    public BackupServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public BackupServiceException(Throwable cause) {
        super(cause);
    }

    public boolean isSilent() {
        return silent;
    }

    /**
     * Returns this, so the flag can be set inline on a new exception, as in throw new
     * BackupServiceException(text).setSilent(true).
     */
    public BackupServiceException setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }
}
