/*
 * Carries a plugin backup object together with the backup repository it belongs to, as input to an
 * operation that can run asynchronously through AsyncSupportedRequest.
 */
package com.company.product.services.backup.core.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class AccountBackupObjectRequest extends AsyncSupportedRequest {

    private BackupRepository br;
    private AbstractPluginBackupObject backup;

    public BackupRepository getBr() {
        return br;
    }

    /**
     * Setters return this, so both fields can be set in one chained expression.
     */
    public AccountBackupObjectRequest setBr(BackupRepository br) {
        this.br = br;
        return this;
    }

    public AbstractPluginBackupObject getBackup() {
        return backup;
    }

    public AccountBackupObjectRequest setBackup(AbstractPluginBackupObject backup) {
        this.backup = backup;
        return this;
    }
}
