/*
 * Carries back a single backup object as the result of accounting a backup object on tape.
 */
package com.company.product.services.tape.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;

public class AccountTapeBackupObjectResponse {
    private BackupObject bo;

    public BackupObject getBo() {
        return bo;
    }

    public AccountTapeBackupObjectResponse setBo(BackupObject bo) {
        this.bo = bo;
        return this;
    }
}
