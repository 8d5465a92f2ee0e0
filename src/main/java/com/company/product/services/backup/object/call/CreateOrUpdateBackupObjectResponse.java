/*
 * Returns a BackupObject together with a list of savepoints held as notFoundSavepoints. Both are
 * set only through the constructor, with no setters. The list reference is kept as passed, so any
 * later change to that list shows through the getter.
 */
package com.company.product.services.backup.object.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.savepoint.model.Savepoint;

import java.util.List;

public class CreateOrUpdateBackupObjectResponse {

    private BackupObject backupObject;
    private List<Savepoint> notFoundSavepoints;

    public BackupObject getBackupObject() {
        return backupObject;
    }

    public List<Savepoint> getNotFoundSavepoints() {
        return notFoundSavepoints;
    }

    public CreateOrUpdateBackupObjectResponse(BackupObject backupObject, List<Savepoint> notFoundSavepoints) {
        this.backupObject = backupObject;
        this.notFoundSavepoints = notFoundSavepoints;
    }

}
