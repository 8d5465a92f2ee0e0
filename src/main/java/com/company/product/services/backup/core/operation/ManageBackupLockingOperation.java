/*
 * Takes processing locks on a repository, a backup object, or a savepoint together with its backup
 * object. Each method delegates to the matching inherited lock overload with the given owner,
 * exclusivity, thread binding and reason. Any Throwable from locking is wrapped in a
 * BackupServiceException, so callers handle one checked exception type.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import org.springframework.stereotype.Component;

@Component("ManageBackupLockingOperation")
public class ManageBackupLockingOperation extends AbstractRepositoryOperation {

    /**
     * Closed with unlock methods for same locking level
     */
    public LockContainer lockBackupRepositoryForProcessing(BackupRepository br, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        try {
            return lock(br, owner, exclusive, bindToThread, lockReason);
        } catch (Throwable t) {
            // A locking failure of any type surfaces as a BackupServiceException with the original
            // as its cause.
            throw new BackupServiceException(t);
        }
    }

    /**
     * Closed with unlock methods for same locking level
     */
    public LockContainer lockBackupObjectForProcessing(BackupObject bo, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        try {
            return lock(bo, owner, exclusive, bindToThread, lockReason);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Closed with unlock methods for same locking level
     */
    public LockContainer lockSavepointForProcessing(Savepoint sp, BackupObject bo, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        try {
            // The savepoint and its backup object go to a single lock call together.
            return lock(sp, bo, owner, exclusive, bindToThread, lockReason);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }
}
