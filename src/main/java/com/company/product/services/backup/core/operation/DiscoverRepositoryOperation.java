/*
 * Discovers or refreshes a single backup repository under a repository lock. run gets the lock and
 * the discovery type from lockForDiscovery: FULL takes an exclusive lock and REFRESH a shared one,
 * and a fallback type is tried if the first lock fails. doDiscovery checks attachment and bucket
 * access, registers a unique operation, marks the repository UPDATING, and calls refresh, create,
 * open or attach on the discovery service, with an extra resize step for Amazon EBS. run turns
 * each failure that is not skipped into an alarm, sets INACCESSIBLE where it applies, and unlocks
 * in its finally block.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.call.AutoResizeRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.event.BackupRepositoryUpdateFailedAlarm;
import com.company.product.services.backup.core.event.BackupRepositoryUpdateStartedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryUpdatedEvent;
import com.company.product.services.backup.core.exception.BackupRepositoryDetachedException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.DiscoveryOperation;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("DiscoverRepositoryOperation")
public class DiscoverRepositoryOperation extends AbstractRepositoryDiscoveryOperation {

    @Autowired private AutoResizeRepositoryOperation autoResizeRepositoryOperation;

    public void run(DiscoverBackupRepositoryRequest request) throws BackupServiceException {
        LockContainer lock = null;
        BackupRepository br = gr.reattach(request.getBr());

        boolean silent = request.isSilent();

        try {
            alerter.l7info("services.backup.repo.discovery.start", request.getInitiator(), silent,
                    request.isIgnoreDetached(), request.isSkipOnLockFail(), String.valueOf(br));

            // repository level locking
            Pair<LockContainer, DiscoverBackupRepositoryRequest.DISCOVERY_TYPE> lockingResponse = lockForDiscovery(br,
                    request.getDiscoveryType(), request.getDiscoveryFallbackType());

            lock = lockingResponse.getOne();
            // The path follows the type that actually got the lock, so a FULL request that fell
            // back to REFRESH runs as a refresh.
            final boolean isRefresh = lockingResponse.getTwo().equals(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH);

            // Repeated after locking so doDiscovery works on the repository object obtained while
            // the lock is held.
            br = gr.reattach(br);

            // start repository discovery / re-attach
            doDiscovery(br, isRefresh, request.isIgnoreDetached(), silent, request.getInitiator(),
                    request.getPreferredErrorTarget());

        } catch (Throwable t) {
            // A duplicate operation, or a lock that is missing or not granted, ends quietly when
            // isSkipOnLockFail is set.
            boolean cannotRegister = t instanceof DuplicateOperationException;
            boolean cannotLock = (lock == null || lock.notGranted()) && (t instanceof LockServiceException);
            if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) {
                return;

            } else {
                // set repository to INACCESSIBLE if discovery operation has not yet started
                if (lock != null && !(t instanceof BackupRepositoryDetachedException) &&
                        !(t instanceof DuplicateOperationException)) {
                    // Skipped for a detached repository and for a duplicate operation, so the
                    // stored state is not set to INACCESSIBLE for those errors; a failed state
                    // write is only reported.
                    try {
                        repositoryService.updateRepositoryState(
                                new UpdateRepositoryStateRequest(br, Stateful.STATE.INACCESSIBLE));
                    } catch (RepositoryServiceException e) {
                        alerter.error(e);
                    }
                }

                // the user is already notified by repository state anyway
                final boolean keepSilence = silent
                        || (t instanceof BackupServiceException && ((BackupServiceException) t).isSilent());

                // There is no error target choice here: each failure that is not skipped raises
                // BackupRepositoryUpdateFailedAlarm. The alarm is transient when silence is kept,
                // for example for the silent exception thrown on a non-OK discovery result.
                alerter.alarmError(EventConstants.SOURCE.BACKUP,
                        new BackupRepositoryUpdateFailedAlarm(br, t).setTransient(keepSilence));

                throw new BackupServiceException(t);
            }

        } finally {
            lockService.unlock(lock);
        }
    }

    private void doDiscovery(BackupRepository br, boolean refresh, boolean ignoreDetachedState, boolean silent,
            AbstractRequest.INITIATOR initiator, AbstractRequest.ERROR_TARGET preferredErrorTarget)
            throws BackupServiceException, RepositoryServiceException, BackupDiscoveryServiceException,
            DuplicateOperationException {

        Operation operation = null;

        try {
            // With ignoreDetachedState, a detached repository goes on to the discovery calls below
            // instead of failing here.
            if (!ignoreDetachedState && !br.getStateInfo().getAttached()) {
                throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.detached"));
            }
            if (!br.isAccessibleBucket()) {
                throw new BackupServiceException(Lang.get("services.backup.repo.is.inaccessible", br.getBucketName()));
            }

            ProgressListener pl = getProgressListener(silent ? null : new BackupRepositoryUpdateStartedEvent(br),
                    br, PlatformEventConstants.TYPE.EVENT, null);
            operation = new DiscoveryOperation(Lang.get("services.backup.operation.refresh", br.getName()), pl);
            operationService.registerUnique(InventoryTypeService.toVid(br), operation);

            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, StateInfo.STATUS.UPDATING));
            refreshTransporterInfo(br, initiator);

            // use local repositoryResponse to allow for special repository handling
            RepositoryCallResponse response;
            // Refresh takes precedence. Otherwise a pending create calls create, a pending import
            // calls open, and the default is attach; these three report progress in the 0 to 40
            // span.
            if (refresh) {
                response = backupDiscoveryService.discoverRefresh(br);
            } else if (br.getStateInfo().getChangeStatus().createIsPending()) {
                response = backupDiscoveryService.create(br, pl.withSpan(0, 40));
            } else if (br.getStateInfo().getChangeStatus().importIsPending()) {
                response = backupDiscoveryService.open(br, pl.withSpan(0, 40));
            } else {
                response = backupDiscoveryService.attach(br, pl.withSpan(0, 40));
            }

            // When handleSpecialRepositoryResponse reports a changed backup type, the call is
            // repeated. A refresh is refreshed again; otherwise attach runs in the 40 to 60 span,
            // even if the first call was create or open.
            boolean backupTypeChanged = handleSpecialRepositoryResponse(br, response, operation, !refresh, initiator);
            if (backupTypeChanged) {
                response = refresh
                        ? backupDiscoveryService.discoverRefresh(br)
                        : backupDiscoveryService.attach(br, pl.withSpan(40, 60));
            }

            pl.report(60);

            // so long for our backup specific operations, let's look at the common ones
            // check if we have to do autoResize only when discovery result is OK
            boolean isOk = response.getResult().equals(REPOSITORY_RESULT.OK);
            // Auto-resize runs only for an OK full discovery whose desired type is AMAZON_EBS, in
            // the 60 to 90 span. The refresh afterwards replaces response, so the checks below see
            // the repository after resizing.
            if (isOk && !refresh && br.getTypeDesired() == BackupRepository.TYPE.AMAZON_EBS) {
                final AutoResizeRepositoryRequest request = (AutoResizeRepositoryRequest) new AutoResizeRepositoryRequest()
                        .setBackupRepository(br)
                        .setProgressListener(pl.withSpan(60, 90))
                        .setInitiator(initiator);
                autoResizeRepositoryOperation.run(request);

                response = backupDiscoveryService.discoverRefresh(br);
            }

            pl.report(100);

            handleRepositoryResponse(br, response, false,
                    silent, preferredErrorTarget);

            // A non-OK result updates the stored state from the response and throws an exception
            // marked silent, so run sends its alarm as transient.
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                updateRepositoryStateOnError(br, response);

                throw new BackupServiceException(String.valueOf(response.getResult())).setSilent(true);
            }

            if (br.getTenant() != null) {
                repositoryService.updateBackupStats(br);
            }

            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, Stateful.STATE.OK));

            alerter.eventInfo(EventConstants.SOURCE.BACKUP,
                    new BackupRepositoryUpdatedEvent(br, operation.getDurationSeconds()).setTransient(silent));

        } finally {
            // Runs on every exit; operation is null when a check failed before it was created.
            operationService.unregister(operation);
        }
    }

    /**
     * Method locks a repository for either refresh or discovery. If the configured primary type of the
     * discovery operation fails for any reason except locking, no fallback operation tuple is created.
     *
     * For the case that a refresh/discovery is scheduled, but another operation is already running, $type = refresh
     * will skip discovery with exception.
     *
     * @param br the repository that will be locked
     * @param discoveryPrimaryType configured operation type
     * @param discoveryFallbackType operation type that is used in case the primary type fails due to locking issues
     * @return A container object with locking details and the operation type that was selected in {@link Pair#two}
     * @throws LockServiceException if locking fails; unlocking should be done in the calling method
     */
    private Pair<LockContainer, DiscoverBackupRepositoryRequest.DISCOVERY_TYPE> lockForDiscovery(
            BackupRepository br,
            DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryPrimaryType,
            DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryFallbackType)
            throws LockServiceException, BackupServiceException {

        LockContainer lock;
        DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryType = discoveryPrimaryType;
        LockOwner owner = toLockOwner(Lang.get("services.backup.repo.lock.discovery"));

        try {
            lock = lock(br, owner, discoveryType);
        } catch (LockServiceException e) {
            // Equal primary and fallback types leave nothing else to try, so the lock failure goes
            // back to run. For example, FULL with fallback REFRESH retries with a shared lock,
            // while FULL with fallback FULL does not.
            if (discoveryPrimaryType == discoveryFallbackType) {
                throw e;
            }

            // fallback
            discoveryType = discoveryFallbackType;
            // A failure of the fallback lock propagates too; run may then skip quietly if the
            // request allows it.
            lock = lock(br, owner, discoveryType);
        }

        return new ImmutablePair<>(lock, discoveryType);
    }

    /**
     * FULL takes an exclusive lock with reason DISCOVER_BACKUP_REPOSITORY, REFRESH takes a shared
     * lock with reason REFRESH_BACKUP_REPOSITORY, and any other type raises
     * FeatureNotSupportedException.
     */
    private LockContainer lock(final BackupRepository br, LockOwner owner,
            DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryType)
            throws LockServiceException, BackupServiceException {

        LockContainer lock;

        switch (discoveryType) {
            case FULL:
                lock = lockExclusively(br, owner, LockingConstants.LOCK_REASON.DISCOVER_BACKUP_REPOSITORY);
                break;

            case REFRESH:
                lock = lockShared(br, owner, LockingConstants.LOCK_REASON.REFRESH_BACKUP_REPOSITORY);
                break;

            default:
                throw new FeatureNotSupportedException("discovery type not supported: " + discoveryType);
        }

        return lock;
    }
}
