/*
 * Holds the BackupObject that results from an account backup object call. Its setter returns this
 * for chaining.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;

public class AccountBackupObjectResponse {

    private BackupObject bo;

    public BackupObject getBo() {
        return bo;
    }

    public AccountBackupObjectResponse setBo(BackupObject bo) {
        this.bo = bo;
        return this;
    }
}
