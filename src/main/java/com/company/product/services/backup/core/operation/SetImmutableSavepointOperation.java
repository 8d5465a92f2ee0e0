/*
 * Applies an immutability retention to a savepoint and, when the backup object has children, to
 * each child's last savepoint. run first validates the request: it needs either a source immutable
 * date or a day count from 1 to 1000, a repository that supports object lock, and an attached
 * repository. The retention is the source date's millis, or the repository's clock plus the given
 * days. Each savepoint is locked through the discovery service under a shared lock on its backup
 * object. Only an OK result leads to updateRetentionTime, which stores the expiry and, for
 * non-full savepoints, extends earlier savepoints back to the last full one.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.SetImmutableSavepointRequest;
import com.company.product.services.backup.core.exception.BackupRepositoryDetachedException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockContainer;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

import static com.company.product.services.backup.discovery.REPOSITORY_RESULT.OK;
import static com.company.product.services.savepoint.model.Savepoint.TYPE.FULL;

@Component("SetImmutableSavepointOperation")
public class SetImmutableSavepointOperation extends AbstractRepositoryOperation
{

    /**
     * Upper bound in days for a requested lock period; it applies only when no source immutable
     * date is given.
     */
    private static final int MAX_SAVEPOINT_OBJECT_LOCK_DAY = 1000;

    public void run(SetImmutableSavepointRequest request) throws BackupServiceException {
        BackupObject backupObject = request.getBackupObject();
        BackupRepository backupRepository = gr.reattach(backupObject.getRepository());
        Savepoint savepoint = request.getSavepoint();
        int immutableDays = request.getImmutableDays();
        DateTime sourceSavepointImmutableDate = request.getSourceSavepointImmutableDate();

        try {
            // With no source date, 0 or 1001 days is rejected while 1 and 1000 pass; with a source
            // date the day count is not checked.
            if (sourceSavepointImmutableDate == null && (immutableDays <= 0 || immutableDays > MAX_SAVEPOINT_OBJECT_LOCK_DAY)) {
                throw new BackupServiceException(
                    Lang.get("services.backup.bo.lock.time.invalid", MAX_SAVEPOINT_OBJECT_LOCK_DAY, immutableDays));
            }

            if (!backupRepository.isImmutableObjectLockSupported()) {
                throw new BackupServiceException(
                    Lang.get("services.backup.bo.lock.not.supported", backupRepository.getName()));
            }

            // A detached repository is refused before any lock or remote call is made.
            if (!backupRepository.getStateInfo().getAttached()) {
                throw new BackupRepositoryDetachedException(
                    Lang.get("services.backup.repo.is.detached"));
            }

            // For example, with no source date and 7 days, this is the repository's current time
            // plus 7 days, in epoch millis.
            long retentionTime = (sourceSavepointImmutableDate == null) ?
                getObjectLockRetentionTimestamp(backupRepository, immutableDays): sourceSavepointImmutableDate.getMillis();

            // Children are handled before the object's own savepoint, and each child gets the same
            // retention time.
            if (!backupObject.getChildBackupObjectUuidList().isEmpty()) {
                // In this step we want to set lock on child savepoint
                setImmutableLockToChildSavepoint(backupObject, backupRepository, retentionTime);
            }

            // Set lock on current savepoint
            setImmutableLockSavepointObject(backupRepository, backupObject, savepoint, retentionTime);
        } catch (Throwable t) {
            // Every failure, including the detached-repository exception, reaches the caller
            // wrapped in a BackupServiceException.
            throw new BackupServiceException(t);
        }
    } // end run

    private void setImmutableLockToChildSavepoint(BackupObject backupObject,
                                                  BackupRepository backupRepository,
                                                  long retentionTime) throws Exception
    {
        List<String> childBackupObjectUuidList = backupObject.getChildBackupObjectUuidList();

        for (String boUuid : childBackupObjectUuidList) {
            // Children not found in this repository, or found without a last savepoint, are
            // skipped without error.
            BackupObject childBackupObject = backupObjectService.getBoByUuidAndRepository(boUuid, backupRepository);

            if (childBackupObject != null) {
                Savepoint childSavepoint = getLastSavepoint(childBackupObject);

                if (childSavepoint != null) {
                    setImmutableLockSavepointObject(backupRepository, childBackupObject, childSavepoint, retentionTime);
                }
            }
        }
    } // end setImmutableLockToChildSavepoint

    /**
     * Reads the last savepoint inside a read closure on a reattached copy of the backup object.
     */
    private Savepoint getLastSavepoint(BackupObject backupObject) throws Exception {
        return (Savepoint) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject localBackupObject = gr.reattach(backupObject);
                return (T) localBackupObject.getLastSavepoint();
            }
        });
    } // end getLastSavepoint

    private void setImmutableLockSavepointObject(BackupRepository backupRepository,
                                                 BackupObject backupObject,
                                                 Savepoint savepoint,
                                                 long retentionTime) throws BackupServiceException
    {
        LockContainer lock = null;
        try {
            // The lock is shared and taken on the backup object, not the repository, and the
            // reason is LOCK_SAVEPOINT.
            lock = lockShared(backupObject, toLockOwner(Lang.get("services.backup.repo.lock.sp.lock.object")), LOCK_REASON.LOCK_SAVEPOINT);

            // All three entities are reattached once the lock is held, before the remote call uses
            // them.
            backupObject = gr.reattach(backupObject);
            savepoint = gr.reattach(savepoint);
            backupRepository = gr.reattach(backupRepository);

            RepositoryCallResponse repositoryResponse = backupDiscoveryService.setImmutableLockSavepointObject(
                backupRepository, backupObject, savepoint, retentionTime);

            // Any other result returns without an error and without updating the stored expiry.
            if (repositoryResponse.getResult() == OK) {
                updateRetentionTime(backupObject, savepoint, retentionTime);
            }
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    } // end setImmutableLockSavepointObject

    /**
     * Runs in one write closure; any failure is only logged, so a successful remote lock still
     * counts as success for the caller.
     */
    private void updateRetentionTime(BackupObject backupObject, Savepoint savepoint, long retentionTime) {
        try {
            DateTime immutableExpiredDate = new DateTime(retentionTime);

            gr.write(() -> {
                Savepoint sp = gr.reattach(savepoint);

                sp.setImmutableExpired(immutableExpiredDate);

                gr.save(sp);

                // A full savepoint needs nothing more. Otherwise earlier savepoints are walked
                // back to the nearest full one.
                if (savepoint.getType() != FULL)
                {
                    // Update the earlier savepoints of the chain back to the full one
                    List<Savepoint> spList = backupObjectService.getSavepoints(backupObject);
                    int totalSp = spList.size();

                    if (totalSp > 1) {
                        // The walk starts at the next-to-last entry, treating the last one as the
                        // savepoint just updated. For [F, I1, I2, I3] it visits I2, I1 and then
                        // stops after F.
                        int firstChainIndex = totalSp - 2;
                        for (int i = firstChainIndex; i >= 0; i--) {
                            Savepoint chainSp = gr.reattach(spList.get(i));

                            // An expiry is only raised, never shortened: it is set when missing or
                            // earlier than the new date.
                            if (chainSp.getImmutableExpired() == null ||
                                chainSp.getImmutableExpired().isBefore(immutableExpiredDate)) {
                                chainSp.setImmutableExpired(immutableExpiredDate);

                                gr.save(chainSp);
                            }

                            if (chainSp.getType() == FULL)
                                break;
                        }
                    }
                }
            });
        } catch (Exception e) {
            alerter.error(e);
        }
    } // end updateRetentionTime

    /**
     * Adds the days to the repository's own time rather than the local clock, then logs the result
     * and returns it as epoch millis.
     */
    private long getObjectLockRetentionTimestamp(BackupRepository br, Integer immutableDays) throws BackupServiceException {
        try {
            DateTime repositoryTime = repositoryService.getRepositoryTime(br);

            repositoryTime = repositoryTime.plusDays(immutableDays);

            alerter.l7info("services.backup.bo.lock.retention.time", repositoryTime, repositoryTime.getMillis(), immutableDays);

            return repositoryTime.getMillis();
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    } // end getObjectLockRetentionTimestamp
}
