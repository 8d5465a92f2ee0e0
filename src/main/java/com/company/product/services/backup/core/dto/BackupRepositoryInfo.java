/*
 * Reports a backup repository's data storage type, repository type, capacity and free amount. It
 * is built by chaining setters that each return this.
 */
package com.company.product.services.backup.core.dto;

import com.company.product.services.backup.repository.model.BackupRepository;

public class BackupRepositoryInfo {
	private BackupRepository.DATA_STORAGE_TYPE dataStorageType;
	private BackupRepository.TYPE type;
	/**
	 * Boxed Long, so null means the value was never set. This class does not fix the unit.
	 */
	private Long capacity;
	/**
	 * Stored independently of capacity. Nothing here relates the two values.
	 */
	private Long free;
	
	public BackupRepository.DATA_STORAGE_TYPE getDataStorageType() {
		return dataStorageType;
	}
	public BackupRepositoryInfo setDataStorageType(BackupRepository.DATA_STORAGE_TYPE dataStorageType) {
		this.dataStorageType = dataStorageType;
		return this;
	}
	public BackupRepository.TYPE getType() {
		return type;
	}
	public BackupRepositoryInfo setType(BackupRepository.TYPE type) {
		this.type = type;
		return this;
	}
	public Long getCapacity() {
		return capacity;
	}
	public BackupRepositoryInfo setCapacity(Long capacity) {
		this.capacity = capacity;
		return this;
	}
	public Long getFree() {
		return free;
	}
	public BackupRepositoryInfo setFree(Long free) {
		this.free = free;
		return this;
	}
}
