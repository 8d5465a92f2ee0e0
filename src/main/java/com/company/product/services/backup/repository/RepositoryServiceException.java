/*
 * Checked exception through which every BackupRepositoryService failure reaches callers; its
 * constructors pass the message and cause to GenericServiceException, and the cause-only form is
 * the one used to wrap caught Throwables.
 */
package com.company.product.services.backup.repository;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the backup repository records service.
 */
public class RepositoryServiceException extends GenericServiceException {
    public RepositoryServiceException() {
    }

    public RepositoryServiceException(String message) {
        super(message);
    }

    public RepositoryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public RepositoryServiceException(Throwable cause) {
        super(cause);
    }
}
