/*
 * Names the backup repository to attach and whether locking should be skipped, on top of the async
 * options of AsyncSupportedRequest. DetachBackupRepositoryRequest extends it.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class AttachBackupRepositoryRequest extends AsyncSupportedRequest {

    private BackupRepository br;
    private boolean skipLocking;

    public AttachBackupRepositoryRequest() {
        // Locking stays in effect unless a caller explicitly sets skipLocking to true.
        skipLocking = false;
    }

    public BackupRepository getBr() {
        return br;
    }

    public AttachBackupRepositoryRequest setBr(BackupRepository br) {
        this.br = br;
        return this;
    }

    public boolean isSkipLocking() {
        return skipLocking;
    }

    public AttachBackupRepositoryRequest setSkipLocking(boolean skipLocking) {
        this.skipLocking = skipLocking;
        return this;
    }
}
