/*
 * Names one repository to remove, with destroy on unless setDestroy(false) is called. Setters
 * return this for chaining.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RemoveBackupRepositoryRequest extends AsyncSupportedRequest {

    private BackupRepository backupRepository;
    /**
     * Primitive boolean defaulting to true, so it is never null and a fresh request means destroy.
     */
    private boolean destroy = true;

    public boolean isDestroy() {
        return destroy;
    }

    public RemoveBackupRepositoryRequest setDestroy(boolean destroy) {
        this.destroy = destroy;
        return this;
    }

    public BackupRepository getBackupRepository() {
        return backupRepository;
    }

    public RemoveBackupRepositoryRequest setBackupRepository(BackupRepository backupRepository) {
        this.backupRepository = backupRepository;
        return this;
    }
}
