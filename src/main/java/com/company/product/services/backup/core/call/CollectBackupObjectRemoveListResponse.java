/*
 * Wraps the backup objects found for removal. The list is stored as given in the constructor and
 * has no setter.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;

import java.util.List;

public class CollectBackupObjectRemoveListResponse {
    private List<BackupObject> backups;

    public CollectBackupObjectRemoveListResponse(List<BackupObject> backups) {
        this.backups = backups;
    }

    public List<BackupObject> getBackups() {
        return backups;
    }
}
