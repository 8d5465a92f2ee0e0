/*
 * Extends the open-repository request with the settings that creating a repository needs: data
 * storage type, compression, deduplication and encryption.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.hypervisor.interfaces.Storage;

public class CreateBackupRepositoryRequest extends OpenBackupRepositoryRequest {

    /**
     * The overridden getter and setter read and write this field, so for a create request the
     * storage type is held here.
     */
    private BackupRepository.DATA_STORAGE_TYPE dataStorageType;
    private Storage.COMPRESSION compression;
    /**
     * Boxed Booleans, so null means "not set", which is distinct from false, for both
     * deduplication and encryption.
     */
    private Boolean deduplication;
    private Boolean encryption;

    @Override
    public BackupRepository.DATA_STORAGE_TYPE getDataStorageType() {
        return dataStorageType;
    }

    @Override
    public CreateBackupRepositoryRequest setDataStorageType(BackupRepository.DATA_STORAGE_TYPE dataStorageType) {
        // The covariant return type keeps the chain typed as CreateBackupRepositoryRequest, so the
        // create-only setters can still be called after it.
        this.dataStorageType = dataStorageType;
        return this;
    }

    public Storage.COMPRESSION getCompression() {
        return compression;
    }

    public CreateBackupRepositoryRequest setCompression(Storage.COMPRESSION compression) {
        this.compression = compression;
        return this;
    }

    public Boolean getDeduplication() {
        return deduplication;
    }

    public CreateBackupRepositoryRequest setDeduplication(Boolean deduplicate) {
        this.deduplication = deduplicate;
        return this;
    }

    public Boolean getEncryption() {
        return encryption;
    }

    public CreateBackupRepositoryRequest setEncryption(Boolean encryption) {
        this.encryption = encryption;
        return this;
    }
}
