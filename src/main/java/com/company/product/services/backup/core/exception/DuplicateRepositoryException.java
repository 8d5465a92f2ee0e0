/*
 * Signals that a repository already exists and carries that existing repository, so a caller can
 * go on with it instead of the rejected one.
 */
package com.company.product.services.backup.core.exception;

import com.company.product.services.backup.repository.model.BackupRepository;

public class DuplicateRepositoryException extends Exception {

	private BackupRepository existingRepository;

	public DuplicateRepositoryException(BackupRepository existingRepository) {
		this.existingRepository = existingRepository;
	}

	public BackupRepository getExistingRepository() {
		return existingRepository;
	}
}
