/*
 * Checked exception for a backup repository that is busy; every constructor only passes the
 * message and cause to the BackupServiceException parent.
 */
package com.company.product.services.backup.core.exception;

public class BackupRepositoryBusyException extends BackupServiceException {
	
	public BackupRepositoryBusyException() {
        super();
    }
	
	public BackupRepositoryBusyException(String message) {
        super(message);
    }

    public BackupRepositoryBusyException(String message, Throwable cause) {
        super(message, cause);
    }

    public BackupRepositoryBusyException(Throwable cause) {
        super(cause);
    }

}
