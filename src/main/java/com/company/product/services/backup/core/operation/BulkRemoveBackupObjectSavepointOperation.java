/*
 * Removes savepoints for each backup object in the request's map, running one removal request per
 * object through the shared runInternal path. An object is checked first unless dependency checks
 * are skipped. A failure on one object is logged, and the loop goes on to the next. After the
 * loop, only the last failure is thrown.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.RemoveBulkBackupObjectSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.model.Savepoint;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Removes the given savepoints of several backup objects, one backup object after the other.
 * Unless dependency checks are skipped, a savepoint that a job still reads from stops the removal
 * of its backup object's list.
 */
@Component("BulkRemoveBackupObjectSavepointOperation")
public class BulkRemoveBackupObjectSavepointOperation extends AbstractRemoveBackupObjectSavepointOperation {

    public void run(RemoveBulkBackupObjectSavepointsRequest request) throws BackupServiceException {
        // Holds only the most recent failure. Example: if the second and third of three objects
        // fail, both are logged and the third one's exception is thrown.
        BackupServiceException failure = null;
        for (Map.Entry<BackupObject, List<Savepoint>> entry : request.getBoSavepointsMap().entrySet()) {
            try {
                // Every savepoint of the object is checked before anything is removed. The first
                // refusal throws, so no savepoint of that object is removed.
                if (!request.isSkipDependencyChecks()) {
                    for (Savepoint sp : entry.getValue()) {
                        if (!backupService.canRemove(entry.getKey(), sp).isCanProceed()) {
                            throw new BackupServiceException(Lang.get("services.backup.sp.remove.used.by.job", sp.getName()));
                        }
                    }
                }
                RemoveSavepointsRequest removeRequest = new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.BULK_REMOVE)
                        .setBo(entry.getKey())
                        .setSpList(entry.getValue());
                // The initiator, initiator user and silent flag of the bulk request are copied to
                // each object's request.
                removeRequest.setInitiator(request.getInitiator())
                        .setInitiatorUser(request.getInitiatorUser())
                        .setSilent(request.isSilent());
                runInternal(removeRequest, true);
            } catch (BackupServiceException e) {
                // Caught per object, so the remaining objects are still processed.
                alerter.error(e);
                failure = e;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
