/*
 * Bundles what an upload of a self-backup needs: the target repository and backup object, the
 * local file, a progress listener and the self-backup metadata. A request is built by chaining
 * setters, each of which returns this, and is then read through the getters.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.selfbackup.core.SelfBackupMetadata;

import java.io.File;

public class UploadSelfBackupRequest {
	/**
	 * No field has a default or is set by a constructor. Any setter that is not called leaves its
	 * field null, and readers must allow for that.
	 */
	private BackupRepository backupRepository;
	private BackupObject backupObject;
	/**
	 * A java.io.File reference, stored exactly as given.
	 */
	private File file;
	/**
	 * Kept only as a reference here. This class never calls it itself.
	 */
	private ProgressListener progressListener;
	private SelfBackupMetadata metadata;
	
	public BackupRepository getBackupRepository() {
		return backupRepository;
	}
	public UploadSelfBackupRequest setBackupRepository(BackupRepository backupRepository) {
		this.backupRepository = backupRepository;
		return this;
	}
	public BackupObject getBackupObject() {
		return backupObject;
	}
	public UploadSelfBackupRequest setBackupObject(BackupObject backupObject) {
		this.backupObject = backupObject;
		return this;
	}
	public File getFile() {
		return file;
	}
	public UploadSelfBackupRequest setFile(File file) {
		this.file = file;
		return this;
	}
	public ProgressListener getProgressListener() {
		return progressListener;
	}
	public UploadSelfBackupRequest setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
		return this;
	}
	public SelfBackupMetadata getMetadata() {
		return metadata;
	}
	public UploadSelfBackupRequest setMetadata(SelfBackupMetadata metadata) {
		this.metadata = metadata;
		return this;
	}
}
