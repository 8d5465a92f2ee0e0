/*
 * A GenericServiceException subtype for the backup-object package. Its four constructors pass an
 * optional message and cause straight to the parent.
 */
package com.company.product.services.backup.object;

import com.company.product.services.core.service.GenericServiceException;

public class BackupObjectServiceException extends GenericServiceException {
    public BackupObjectServiceException() {
    }

    public BackupObjectServiceException(String message) {
        super(message);
    }

    public BackupObjectServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public BackupObjectServiceException(Throwable cause) {
        super(cause);
    }
}
