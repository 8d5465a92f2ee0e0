/*
 * Adds or updates one savepoint read from a cartridge in its backup object while holding a shared
 * CREATE_SAVEPOINT lock on that object. The steps are, in order: lock, check that the lock was
 * granted, write through BackupObjectService, and unlock in every case. Every failure, including a
 * lock that was not granted, is wrapped in TapeBackupServiceException.
 */
package com.company.product.services.tape.backup.core.operation;

import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectSavepointRequest;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectSavepointResponse;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Records a savepoint found on a cartridge in its backup object, while holding a shared lock on
 * the backup object.
 */
@Component("AccountTapeBackupSavepointOperation")
public class AccountTapeBackupSavepointOperation {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private LockService lockService;
    @Autowired
    private BackupObjectService backupObjectService;

    public AccountTapeBackupObjectSavepointResponse run(AccountTapeBackupObjectSavepointRequest request) throws TapeBackupServiceException {
        LockResult lock = null;
        try {
            // The backup object is reattached before it is locked, so the lock request is made for
            // the instance in the current session.
            lock = lockService.lock(LockRequest.shared(gr.reattach(request.getBo()),
                    LockOwner.create(Lang.get("services.backup.repo.lock.sp.create")), LockingConstants.LOCK_REASON.CREATE_SAVEPOINT));
            // Checked before anything is written; a failure here goes to the catch, and the
            // finally block still releases the lock.
            LockUtils.assertLocked(lock);
            return new AccountTapeBackupObjectSavepointResponse().setSp(
                    backupObjectService.addOrUpdateTapeSavepoint(request.getTapeCartridge(), request.getBo(), request.getSp()));
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        } finally {
            // Runs on success and on failure; lock is still null when the lock call itself threw.
            lockService.unlock(lock);
        }
    }
}
