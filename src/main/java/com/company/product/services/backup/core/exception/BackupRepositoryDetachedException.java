/*
 * Raised when a repository cannot serve an operation; here it is thrown when the repository state
 * reports it as not attached or not consistent.
 */
package com.company.product.services.backup.core.exception;

public class BackupRepositoryDetachedException extends BackupServiceException {
    
    public BackupRepositoryDetachedException() {
        super();
    }

    public BackupRepositoryDetachedException(String message) {
        super(message);
    }

    public BackupRepositoryDetachedException(String message, Throwable cause) {
        super(message, cause);
    }

    public BackupRepositoryDetachedException(Throwable cause) {
        super(cause);
    }
    
}
