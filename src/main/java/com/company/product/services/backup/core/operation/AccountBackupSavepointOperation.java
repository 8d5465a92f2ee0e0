/*
 * Records a savepoint reported by a plugin under an existing backup object. The object is
 * reattached and shared-locked for savepoint creation. Discovery then turns the plugin savepoint
 * into a Savepoint for the response. Failures become BackupServiceException, and the lock is
 * released in finally.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointRequest;
import com.company.product.services.backup.core.call.AccountBackupObjectSavepointResponse;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import org.springframework.stereotype.Component;

@Component("AccountBackupSavepointOperation")
public class AccountBackupSavepointOperation extends AbstractRepositoryOperation {
    
    public AccountBackupObjectSavepointResponse run(AccountBackupObjectSavepointRequest request) throws BackupServiceException { 
        return doCreateBackupObjectSavepoint(request.getSp(), request.getBo());
    }

    private AccountBackupObjectSavepointResponse doCreateBackupObjectSavepoint(AbstractPluginSavepoint savepoint,
        BackupObject bo) throws BackupServiceException {
        LockContainer lock = null;
        
        try {
            // Unlike object accounting, the entity is reattached before locking, so the lock is
            // taken on the reattached object.
            bo = gr.reattach(bo);
            LockOwner owner = toLockOwner(Lang.get("services.backup.repo.lock.sp.create"));
            lock = lockShared(bo, owner, LockingConstants.LOCK_REASON.CREATE_SAVEPOINT);
            Savepoint sp = backupDiscoveryService.discoverBackupObjectSavepoint(bo, savepoint);
            return new AccountBackupObjectSavepointResponse().setSp(sp);
        } catch (Throwable t) {
            // Any throwable, including a failed reattach or lock, is wrapped in
            // BackupServiceException.
            throw new BackupServiceException(t);
        } finally {
            lockService.unlock(lock);
        }          
    }
}
