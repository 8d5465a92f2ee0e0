/*
 * Wraps a list of backup objects to remove together. The list is set once in the constructor and
 * returned as the same reference, with no copy or null check.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

public class RemoveBulkBackupObjectsRequest extends AsyncSupportedRequest {

    private List<BackupObject> backupObjects;

    public RemoveBulkBackupObjectsRequest(List<BackupObject> backupObjects) {
        this.backupObjects = backupObjects;
    }

    public List<BackupObject> getBackupObjects() {
        return backupObjects;
    }
}
