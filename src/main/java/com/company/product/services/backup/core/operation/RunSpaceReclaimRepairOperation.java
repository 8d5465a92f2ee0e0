/*
 * Holds two lock-guarded repository tasks. run performs a space-reclaim repair: a successful
 * detach is required, and the repository is recorded as detached with reason SPACE_RECLAIM. The
 * discovery service then repairs space reclaim and attaches the repository again, and only then is
 * it marked attached and OK. Any non-OK step raises an EventError340 alarm and ends with a silent
 * exception, which run handles like the ordinary repair: skip on lock or registration failure when
 * asked, otherwise reset the status to NONE and rethrow. removeRepositoryMetadataBackup takes an
 * exclusive DELETE lock and turns a non-OK removal result into an exception carrying the
 * repository alert text.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.RepairSpaceReclaimRequest;
import com.company.product.services.backup.core.event.BackupRepositoryRepairStartedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRepairSuccessEvent;
import com.company.product.services.backup.core.event.EventError340;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.RepairOperation;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo.DETACH_REASON;
import com.company.product.services.backup.repository.model.StateInfo.STATUS;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest.INITIATOR;
import com.company.product.services.core.state.Stateful.STATE;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.Utils;

import org.springframework.stereotype.Component;

import static com.company.product.services.backup.discovery.REPOSITORY_RESULT.OK;
import static com.company.product.services.event.PlatformEventConstants.TYPE.EVENT;

/**
 *  BackupRepository Space Reclaim Repair Operation
 */
@Component("RunSpaceReclaimRepairOperation")
public class RunSpaceReclaimRepairOperation extends AbstractRepositoryDiscoveryOperation
{
    /**
     * Same lock, skip and cleanup handling as the general repository repair, around doRepair
     * instead.
     */
    public void run(RepairSpaceReclaimRequest request) throws BackupServiceException
    {
        LockContainer lock = null;
        BackupRepository br = gr.reattach(request.getBr());
        boolean silent = request.isSilent();
        INITIATOR initiator = request.getInitiator();

        try
        {
            alerter.l7info("services.backup.repo.space.reclaim.repair.start", request.getInitiator(), silent,
                    String.valueOf(br), String.valueOf(request));

            // Exclusive REPAIR lock held for the whole detach, repair and attach sequence.
            lock = lockExclusively(br, toLockOwner(Lang.get("services.backup.repo.lock.repair")), LOCK_REASON.REPAIR);

            // Reattached after the lock is taken so doRepair works on the entity as loaded under
            // the lock.
            br = gr.reattach(br);

            doRepair(br, silent, initiator);
        }
        catch (Throwable t)
        {
            try
            {
                // The duplicate can come wrapped, so the root cause is checked; it comes from
                // registering a second repair on the same repository.
                boolean cannotRegister = Utils.getRootCause(t) instanceof DuplicateOperationException;
                boolean cannotLock = (lock == null || lock.notGranted()) && t instanceof LockServiceException;

                // Skipping returns quietly; the finally block still releases whatever lock was
                // taken.
                if ((cannotRegister || cannotLock) && request.isSkipOnLockFail())
                    return;

                if (lock != null)
                    // Updating state is skipped in case of 'skip on lock fail' scenario.
                    try
                    {
                        // Resets the status to NONE so a failure does not leave the repository
                        // marked REPAIRING.
                        repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, STATUS.NONE));
                    }
                    catch (RepositoryServiceException e)
                    {
                        alerter.error(e);
                    }
            }
            catch (Exception e)
            {
                alerter.error(e);
            }

            // Wraps even the silent step failures thrown by doRepair, so callers always see a
            // BackupServiceException.
            throw new BackupServiceException(t);
        }
        finally
        {
            lockService.unlock(lock);
        }
    } // end run

    /**
     * Unlike run, every failure here is logged through the alerter and rethrown; there is no skip
     * option and no state reset.
     */
    public void removeRepositoryMetadataBackup(BackupRepository br) throws BackupServiceException
    {
        LockContainer lock = null;

        try
        {
            alerter.l7info("services.backup.repo.remove.metadata.backup.start", br.getName());

            // Uses the DELETE lock reason rather than REPAIR, still exclusive on the repository.
            lock = lockExclusively(br, toLockOwner(Lang.get("services.backup.repo.lock.remove.metadata.backup")), LOCK_REASON.DELETE);

            br = gr.reattach(br);

            doRemoveMetadataBackup(br);
        }
        catch (Throwable t)
        {
            alerter.error(t);
            throw new BackupServiceException(t);
        }
        finally
        {
            // Runs on every path; lock is null when lockExclusively itself failed.
            lockService.unlock(lock);
        }
    } // end removeRepositoryMetadataBackup

    /**
     * Progress steps are 10, 20, 80 and 100; the space-reclaim call covers 20 to 80.
     */
    private void doRepair(BackupRepository br, boolean silent, INITIATOR initiator) throws Exception {
        Operation operation = null;

        try
        {
            // A null start event is passed when silent, so no repair-started event is raised.
            ProgressListener pl = getProgressListener(silent ? null : new BackupRepositoryRepairStartedEvent(br), br, EVENT, null);

            operation = new RepairOperation(Lang.get("services.backup.operation.br.repair", br.getName()), pl);
            // Fails for a repository that already has a registered operation under the same
            // inventory id.
            operationService.registerUnique(InventoryTypeService.toVid(br), operation);
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, STATUS.REPAIRING));
            pl.report(10);   // Completed Step  -  Progress`10`

            refreshTransporterInfo(br, initiator);

            pl.report(20);   // Completed Step  -  Progress`20`

            // Unlike the general repair, the detach is always attempted and its result is checked.
            RepositoryCallResponse response = backupDiscoveryService.detach(br);

            // Detach is required
            if (response.getResult() != OK) {
                handleError(response, br, operation.getDurationSeconds(), silent);
                // Each failing step throws a silent exception with its own reason key and the
                // result value; the alarm from handleError is the visible signal.
                throw new BackupServiceException(Lang.get("services.backup.repo.space.reclaim.repair.reason1", response.getResult())).setSilent(true);
            }

            // Set the detach reason to be space reclaim
            // where this causes attach option to be set to false
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, false, DETACH_REASON.SPACE_RECLAIM));

            // The repository is recorded as detached before this call, so its state reflects the
            // detach while space reclaim runs.
            response = backupDiscoveryService.repairSpaceReclaim(br, pl.withSpan(20, 80));

            pl.report(80);   // Completed Step  -  Progress`80`

            if (response.getResult() != OK) {
                handleError(response, br, operation.getDurationSeconds(), silent);
                throw new BackupServiceException(Lang.get("services.backup.repo.space.reclaim.repair.reason2", response.getResult())).setSilent(true);
            }

            // The extra true argument is passed only on this attach, not in the general repair
            // flow.
            response = backupDiscoveryService.attach(br, pl.withSpan(80, 100), true);

            pl.report(100);   // Completed Step  -  Progress`100`

            if (response.getResult() != OK)
            {
                handleError(response, br, operation.getDurationSeconds(), silent);
                throw new BackupServiceException(Lang.get("services.backup.repo.space.reclaim.repair.reason3", response.getResult())).setSilent(true);
            }

            // We set attach for this repository to be true and detach reason to be auto
            UpdateRepositoryStateRequest updateRepositoryStateRequest = new UpdateRepositoryStateRequest(br)
                .setAttached(true)
                .setDetachReason(DETACH_REASON.AUTO)
                .setState(STATE.OK)
                .setStatus(STATUS.NONE);

            // Written only after all three steps returned OK; sets attached, reason AUTO, state OK
            // and status NONE.
            repositoryService.updateRepositoryState(updateRepositoryStateRequest);

            alerter.eventInfo(
                    SOURCE.BACKUP,
                    new BackupRepositoryRepairSuccessEvent(br, operation.getDurationSeconds())
                            .setTransient(silent));
        }
        finally
        {
            // Always unregisters so the repository can be repaired again later.
            operationService.unregister(operation);
        }
    } // end doRepair

    /**
     * Only raises an EventError340 alarm, transient when silent, and never throws; the caller
     * decides how to fail.
     */
    private void handleError(RepositoryCallResponse response, BackupRepository br, int durationSecond, boolean silent)
    {
        br = gr.reattach(br);

        if (!response.getResult().equals(OK))
            // Only need to alert
            alerter.alarmError(SOURCE.BACKUP, new EventError340(br, brandingResolver).setTransient(silent));
    } // end handleError

    /**
     * Any non-OK result becomes an exception whose text comes from getRepositoryResponseAlertText
     * for this repository and response.
     */
    private void doRemoveMetadataBackup(BackupRepository br) throws Exception
    {
        RepositoryCallResponse response = backupDiscoveryService.removeRepositoryMetadataBackup(br);
        boolean isOk = response.getResult().equals(OK);

        if (isOk)
            return;

        String errorText = getRepositoryResponseAlertText(br, response);

        throw new BackupServiceException(errorText);
    } // end doRemoveMetadataBackup
}
