package com.company.product.services.backup.discovery.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.selfbackup.core.SelfBackupMetadata;

import java.io.File;

/**
 * Parameters for uploading a file with its SelfBackupMetadata under backupUuid. Each setter
 * returns this for chaining. Nothing is validated here, so any field left unset stays null.
 */
public class UploadSelfBackupRequest {
	private BackupRepository backupRepository;
	private String backupUuid;
	private File file;
	private SelfBackupMetadata metadata;
	private ProgressListener progressListener;

	/**
	 * @return the backupRepository
	 */
	public BackupRepository getBackupRepository() {
		return backupRepository;
	}

	/**
	 * @param backupRepository
	 * the backupRepository to set
	 */
	public UploadSelfBackupRequest setBackupRepository(BackupRepository backupRepository) {
		this.backupRepository = backupRepository;
		return this;
	}

	/**
	 * @return the backupUuid
	 */
	public String getBackupUuid() {
		return backupUuid;
	}

	/**
	 * @param backupUuid
	 * the backupUuid to set
	 */
	public UploadSelfBackupRequest setBackupUuid(String backupUuid) {
		this.backupUuid = backupUuid;
		return this;
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @param file
	 * the file to set
	 */
	public UploadSelfBackupRequest setFile(File file) {
		this.file = file;
		return this;
	}

	/**
	 * @return the progressListener
	 */
	public ProgressListener getProgressListener() {
		return progressListener;
	}

	/**
	 * @param progressListener
	 * the progressListener to set
	 */
	public UploadSelfBackupRequest setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
		return this;
	}

	/**
	 * @return the metadata
	 */
	public SelfBackupMetadata getMetadata() {
		return metadata;
	}

	/**
	 * @param metadata
	 * the metadata to set
	 */
	public UploadSelfBackupRequest setMetadata(SelfBackupMetadata metadata) {
		this.metadata = metadata;
		return this;
	}
}
