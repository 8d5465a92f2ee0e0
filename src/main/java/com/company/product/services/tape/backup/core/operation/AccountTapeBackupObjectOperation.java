/*
 * Records a backup object read from a cartridge through
 * BackupObjectService.createOrUpdateTapeBackup, and returns the resulting backup object in the
 * response. Any failure, including a runtime one, is wrapped in TapeBackupServiceException. Unlike
 * the savepoint operation, no lock is taken here.
 */
package com.company.product.services.tape.backup.core.operation;

import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectRequest;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Records a backup object found on a cartridge, with its savepoints as parts on that cartridge.
 */
@Component("AccountTapeBackupObjectOperation")
public class AccountTapeBackupObjectOperation {

    @Autowired
    private BackupObjectService backupObjectService;

    public AccountTapeBackupObjectResponse run(AccountTapeBackupObjectRequest request) throws TapeBackupServiceException {
        try {
            return new AccountTapeBackupObjectResponse().setBo(
                    backupObjectService.createOrUpdateTapeBackup(request.getTapeCartridge(), request.getBackup()).getBackupObject());
        } catch (Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }
}
