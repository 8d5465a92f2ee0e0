/*
 * A tape service exception for backups that carries a silent flag, false by default, which the
 * thrower can set and handlers can read.
 */
package com.company.product.services.tape.backup.core;

import com.company.product.services.tape.core.TapeServiceException;

public class TapeBackupServiceException extends TapeServiceException {
    private boolean silent = false;

    public boolean isSilent() {
        return silent;
    }

    /**
     * Returns this, so the flag can be set in the same expression that throws.
     */
    public TapeBackupServiceException setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public TapeBackupServiceException() {
    }

    public TapeBackupServiceException(String message) {
        super(message);
    }

    public TapeBackupServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TapeBackupServiceException(Throwable cause) {
        super(cause);
    }
}
