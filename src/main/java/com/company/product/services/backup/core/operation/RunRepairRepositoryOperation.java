/*
 * Repairs a backup repository while holding an exclusive lock on it. run reattaches the
 * repository, takes the lock and hands off to doRepairRepository. That method registers a unique
 * repair operation, marks the repository REPAIRING and refreshes transporter info. It detaches the
 * repository if it was attached, asks the discovery service to repair it and, only on an OK
 * result, attaches it again. Progress is reported at fixed steps of 10, 20, 30, 80 and 100, and
 * the repair and attach calls each get a sub-span. handleError either clears older alarms or
 * raises an alarm, a failure event and an exception.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.RepairBackupRepositoryRequest;
import com.company.product.services.backup.core.event.BackupRepositoryRepairFailedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRepairStartedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRepairSuccessEvent;
import com.company.product.services.backup.core.event.EventError250;
import com.company.product.services.backup.core.event.EventError251;
import com.company.product.services.backup.core.event.EventError266;
import com.company.product.services.backup.core.event.EventError283;
import com.company.product.services.backup.core.event.EventError52;
import com.company.product.services.backup.core.event.EventError83;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.RepairOperation;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo.DETACH_REASON;
import com.company.product.services.backup.repository.model.StateInfo.STATUS;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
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
import static java.util.UUID.randomUUID;

/**
 * BackupRepository Repair Operation
 */
@Component("RunRepairRepositoryOperation")
public class RunRepairRepositoryOperation extends AbstractRepositoryDiscoveryOperation
{
    /**
     * Entry point; every failure is rethrown as a BackupServiceException, except a lock or
     * registration failure when the request sets skip-on-lock-fail.
     */
    public void run(RepairBackupRepositoryRequest request) throws BackupServiceException
    {
        LockContainer lock = null;
        // The first reattach lets the start message name the repository before the lock is held.
        BackupRepository br = gr.reattach(request.getBr());
        boolean silent = request.isSilent();
        INITIATOR initiator = request.getInitiator();

        try
        {
            alerter.l7info("services.backup.repo.repair.br.start", request.getInitiator(), silent, String.valueOf(br),
                    String.valueOf(request));

            // An exclusive REPAIR lock keeps other lock users off this repository for the whole
            // repair, including the detach and attach steps.
            lock = lockExclusively(br, toLockOwner(Lang.get("services.backup.repo.lock.repair")), LOCK_REASON.REPAIR);

            // Reattached again once the lock is held, so the repair works on the entity as loaded
            // under the lock.
            br = gr.reattach(br);

            doRepairRepository(
                    br,
                    request.isOverwriteRepositoryMetadata(),
                    request.isOverwriteRecoveredBackupObject(),
                    request.isDeleteNonRecoverableObject(),
                    silent,
                    initiator);
        }
        catch (Throwable t)
        {
            try
            {
                // The root cause is examined because the duplicate-operation error can arrive
                // wrapped in other exceptions.
                boolean cannotRegister = Utils.getRootCause(t) instanceof DuplicateOperationException;
                // Counts as a lock failure only when no lock was granted and the throwable itself,
                // not its cause, is a LockServiceException.
                boolean cannotLock = (lock == null || lock.notGranted()) && t instanceof LockServiceException;

                // Returning here ends the call with no exception and no state change, but the
                // finally block still runs unlock.
                if ((cannotRegister || cannotLock) && request.isSkipOnLockFail())
                    return;

                if (lock != null)
                    // Updating state is skipped in case of 'skip on lock fail' scenario.
                    try
                    {
                        // Resets the status to NONE so a failed repair does not leave the
                        // repository shown as REPAIRING or UPDATING.
                        repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, STATUS.NONE));
                    }
                    catch (RepositoryServiceException e)
                    {
                        alerter.error(e);
                    }
            }
            catch (Exception e)
            {
                // Errors during this cleanup are only logged, so the original throwable is the one
                // wrapped and thrown below.
                alerter.error(e);
            }

            throw new BackupServiceException(t);
        }
        finally
        {
            // Runs on success, failure and the silent skip alike, and passes the lock even when it
            // is still null.
            lockService.unlock(lock);
        }
    } // end run

    /**
     * Runs the repair steps in a fixed order; the three overwrite and delete flags are passed
     * through unchanged to the discovery service's repair call.
     */
    private void doRepairRepository(
            BackupRepository br,
            boolean overwriteRepositoryMetadata,
            boolean overwriteRecoveredBackupObject,
            boolean deleteNonRecoverableObject,
            boolean silent,
            INITIATOR initiator) throws Exception
    {
        Operation operation = null;

        try
        {
            // Capture whether the repository is currently attached
            boolean shouldDetachRepo = br.getStateInfo() != null && br.getStateInfo().getAttached();

            // With silent set, a null start event is passed, so no repair-started event is raised
            // for this run.
            ProgressListener pl = getProgressListener(silent ? null : new BackupRepositoryRepairStartedEvent(br), br, EVENT, null);

            operation = new RepairOperation(Lang.get("services.backup.operation.br.repair", br.getName()), pl);
            // Registration is keyed by the repository's inventory id, so a second repair of the
            // same repository fails here before any state is changed.
            operationService.registerUnique(InventoryTypeService.toVid(br), operation);
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, STATUS.REPAIRING));
            pl.report(10);   // Completed Step  -  Progress`10`

            refreshTransporterInfo(br, initiator);

            pl.report(20);   // Completed Step  -  Progress`20`

            // A failed detach is only logged, and the repair continues anyway.
            if (shouldDetachRepo)
            {
                try
                {
                    backupDiscoveryService.detach(br);
                }
                catch (Throwable t)
                {
                    alerter.error(t);
                }
            }

            pl.report(30);   // Completed Step  -  Progress`30`

            // A repository flagged as new gets a freshly generated random UUID that is persisted
            // before the repair call.
            if (br.isNew())
                setNewRepositoryUuid(br);

            // The repair call's own progress is scaled into the 30 to 80 range of the overall
            // listener.
            RepositoryCallResponse response = backupDiscoveryService.repairRepository(
                    br,
                    overwriteRepositoryMetadata,
                    overwriteRecoveredBackupObject,
                    deleteNonRecoverableObject,
                    pl.withSpan(30, 80));

            pl.report(80);   // Completed Step  -  Progress`80`

            boolean isOk = response.getResult().equals(OK);

            // Only after a successful repair is the status set to UPDATING and an attach run. The
            // attach response replaces the repair response, so handleError judges the attach when
            // the repair was OK and the repair otherwise.
            if (isOk)
            {
                repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, STATUS.UPDATING));
                response = backupDiscoveryService.attach(br, pl.withSpan(80, 100));
            }

            pl.report(100);   // Completed Step  -  Progress`100`

            // Throws on any non-OK result, so the attached and OK state below is written only
            // after a full success.
            handleError(response, br, operation.getDurationSeconds(), silent);

            UpdateRepositoryStateRequest updateRepositoryStateRequest = new UpdateRepositoryStateRequest(br)
                    .setAttached(true)
                    .setDetachReason(DETACH_REASON.AUTO)
                    .setState(STATE.OK)
                    .setStatus(STATUS.NONE);

            // Final state is attached, state OK, status NONE, with the detach reason reset to
            // AUTO.
            repositoryService.updateRepositoryState(updateRepositoryStateRequest);

            alerter.eventInfo(
                    SOURCE.BACKUP,
                    new BackupRepositoryRepairSuccessEvent(br, operation.getDurationSeconds())
                            .setTransient(silent));
        }
        finally
        {
            // Unregistering in finally frees the unique slot, so a later repair of this repository
            // can register again.
            operationService.unregister(operation);
        }
    } // end doRepairRepository

    /**
     * Assigns the new UUID inside a write closure on a freshly reattached copy and saves it there;
     * the returned entity is not used by the caller.
     */
    private BackupRepository setNewRepositoryUuid(BackupRepository br) throws Exception
    {
        return (BackupRepository) gr.writeAndReturn(new ExecuteAndReturnClosure()
        {
            @Override
            public <T> T execute() throws Exception
            {
                BackupRepository localRepository = gr.reattach(br);

                localRepository.setUuid(randomUUID().toString());

                gr.save(localRepository);

                return (T) localRepository;
            }
        });
    } // end setNewRepositoryUuid

    /**
     * On OK it clears six repository error alarms. Otherwise it raises an EventError266 alarm and
     * a repair-failed event, both transient when silent, and then throws.
     */
    private void handleError(RepositoryCallResponse response, BackupRepository br, int durationSecond, boolean silent)
            throws BackupServiceException
    {
        br = gr.reattach(br);

        if (response.getResult().equals(OK))
        {
            alerter.clearAlarmsForItem(br,
                    EventError266.class,
                    EventError83.class,
                    EventError283.class,
                    EventError52.class,
                    EventError250.class,
                    EventError251.class);

            return;
        }

        alerter.alarmError(SOURCE.BACKUP, new EventError266(br).setTransient(silent));
        alerter.eventInfo(
                SOURCE.BACKUP,
                new BackupRepositoryRepairFailedEvent(
                        br,
                        durationSecond)
                        .setTransient(silent));

        // The message is the result value as text, and the exception carries the caller's silent
        // flag.
        throw new BackupServiceException(String.valueOf(response.getResult())).setSilent(silent);
    } // end handleError
}
