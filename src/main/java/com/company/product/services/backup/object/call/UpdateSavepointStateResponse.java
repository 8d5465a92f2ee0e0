/*
 * Returns a BackupObject together with savepoints held as notFoundSavepoints, in the same shape as
 * CreateOrUpdateBackupObjectResponse. Both values come only from the constructor, with no setters,
 * and the list reference is stored as passed.
 */
package com.company.product.services.backup.object.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.savepoint.model.Savepoint;

import java.util.List;

public class UpdateSavepointStateResponse {

    private BackupObject backupObject;
    private List<Savepoint> notFoundSavepoints;

    public BackupObject getBackupObject() {
        return backupObject;
    }

    public List<Savepoint> getNotFoundSavepoints() {
        return notFoundSavepoints;
    }

    public UpdateSavepointStateResponse(BackupObject backupObject, List<Savepoint> notFoundSavepoints) {
        this.backupObject = backupObject;
        this.notFoundSavepoints = notFoundSavepoints;
    }

}
