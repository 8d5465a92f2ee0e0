package com.company.product.services.backup.discovery.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;

import java.io.File;

/**
 * Parameters for downloading one savepoint of a self-backup into a local file. Each setter returns
 * this, so a request can be built in one chained expression. Nothing is validated here, so any
 * field left unset stays null.
 */
public class DownloadSelfBackupRequest {
	private BackupRepository backupRepository;
	private String backupUuid;
	private String savepointUuid;
	private File targetFile;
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
	public DownloadSelfBackupRequest setBackupRepository(BackupRepository backupRepository) {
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
	public DownloadSelfBackupRequest setBackupUuid(String backupUuid) {
		this.backupUuid = backupUuid;
		return this;
	}

	/**
	 * @return the savepointUuid
	 */
	public String getSavepointUuid() {
		return savepointUuid;
	}

	/**
	 * @param savepointUuid
	 * the savepointUuid to set
	 */
	public DownloadSelfBackupRequest setSavepointUuid(String savepointUuid) {
		this.savepointUuid = savepointUuid;
		return this;
	}

	/**
	 * @return the targetFile
	 */
	public File getTargetFile() {
		return targetFile;
	}

	/**
	 * @param targetFile
	 * the targetFile to set
	 */
	public DownloadSelfBackupRequest setTargetFile(File targetFile) {
		this.targetFile = targetFile;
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
	public DownloadSelfBackupRequest setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
		return this;
	}
}
