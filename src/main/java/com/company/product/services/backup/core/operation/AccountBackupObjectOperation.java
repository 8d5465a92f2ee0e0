/*
 * Records a backup reported by a plugin repository as a backup object. run unpacks the request and
 * takes a shared lock on the repository. It then checks that the repository is attached and passes
 * the plugin backup to discovery, which returns the backup object for the response.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.services.backup.core.call.AccountBackupObjectRequest;
import com.company.product.services.backup.core.call.AccountBackupObjectResponse;
import com.company.product.services.backup.core.exception.BackupRepositoryDetachedException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import org.springframework.stereotype.Component;

@Component("AccountBackupObjectOperation") 
public class AccountBackupObjectOperation extends AbstractRepositoryOperation {
    
    public AccountBackupObjectResponse run(AccountBackupObjectRequest request) throws BackupServiceException { 
        return doCreateBackupObject(request.getBackup(), request.getBr());
    }

    private AccountBackupObjectResponse doCreateBackupObject(AbstractPluginBackupObject physicalBackup,
        BackupRepository br) throws BackupServiceException {
        LockContainer lock = null;
        
        try {
            LockOwner owner = toLockOwner(Lang.get("services.backup.repo.lock.bo.create"));
            // The lock is shared rather than exclusive, and the repository is reattached only once
            // the lock is held, so the attachment check reads its state after locking.
            lock = lockShared(br, owner, LockingConstants.LOCK_REASON.CREATE_BACKUP_OBJECT);
            br = gr.reattach(br);
            
            // A detached repository is rejected here, and that exception is then wrapped like any
            // other failure.
            if (!br.getStateInfo().getAttached()) {
                throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.detached"));
            }

            BackupObject bo = backupDiscoveryService.discoverBackupObject(br, physicalBackup);
            
            return new AccountBackupObjectResponse().setBo(bo);
        } catch (Throwable t) {
            // Every failure, including the detached case and a failed lock, reaches the caller as
            // BackupServiceException.
            throw new BackupServiceException(t);
        } finally {
            // Releases the lock on every path, whether discovery succeeded or failed.
            lockService.unlock(lock);
        }              
    }
}
