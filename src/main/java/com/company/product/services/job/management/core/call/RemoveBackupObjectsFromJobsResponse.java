/*
 * Returns the backup objects that could not be removed from jobs; the collection is set in the
 * constructor and stored as passed.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.backup.object.model.BackupObject;

import java.util.Collection;

public class RemoveBackupObjectsFromJobsResponse {
    private Collection<BackupObject> cannotBeRemoved;

    public RemoveBackupObjectsFromJobsResponse(Collection<BackupObject> cannotBeRemoved) {
        this.cannotBeRemoved = cannotBeRemoved;
    }

    public Collection<BackupObject> getCannotBeRemoved() {
        return cannotBeRemoved;
    }
}
