/*
 * Carries the backup repository to resize and a ProgressListener for reporting progress, as a
 * request that can run asynchronously.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class AutoResizeRepositoryRequest extends AsyncSupportedRequest {
    private BackupRepository backupRepository;
    private ProgressListener progressListener;

    public AutoResizeRepositoryRequest setBackupRepository(BackupRepository backupRepository) {
        this.backupRepository = backupRepository;
        return this;
    }

    /**
     * Both fields stay null until their setters are called. The setters return this, so a request
     * can be built in one chain.
     */
    public AutoResizeRepositoryRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public BackupRepository getBackupRepository() {
        return backupRepository;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }
}
