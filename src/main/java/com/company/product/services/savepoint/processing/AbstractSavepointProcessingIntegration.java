/*
 * Base class for savepoint processing integrations that hands savepoint removal to the injected
 * BackupService and returns the UUIDs it reports as removed. Subclasses call
 * removeBackupObjectSavepoints with a backup object, its savepoints and a remove action. It also
 * answers true to whether the latest savepoint name may serve as the backup object name.
 */
package com.company.product.services.savepoint.processing;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.savepoint.model.Savepoint;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSavepointProcessingIntegration implements SavepointProcessingIntegration {

    @Autowired
    private BackupService backupService;

    protected Collection<String> removeBackupObjectSavepoints(BackupObject backupObject,
                                                              List<Savepoint> savepoints,
                                                              BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
        try {
            // The remove action goes into the constructor, then the backup object and the
            // savepoint list are set fluently on the same request.
            RemoveSavepointsRequest request = new RemoveSavepointsRequest(removeAction)
                    .setBo(backupObject)
                    .setSpList(savepoints);
            RemoveSavepointsResponse response = backupService.removeBackupObjectSavepoints(request);
            Collection<String> removedList = response.getRemovedUuids();
            return removedList;
        } catch (Throwable t) {
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    @Override
    public boolean useLatestSavepointNameAsBackupObjectName() {
        return true;
    }

}
