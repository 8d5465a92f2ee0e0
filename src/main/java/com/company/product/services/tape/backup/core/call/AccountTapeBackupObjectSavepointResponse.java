/*
 * Carries back the single savepoint produced when a backup object savepoint is accounted on tape.
 */
package com.company.product.services.tape.backup.core.call;

import com.company.product.services.savepoint.model.Savepoint;

public class AccountTapeBackupObjectSavepointResponse {
    private Savepoint sp;

    public Savepoint getSp() {
        return sp;
    }

    public AccountTapeBackupObjectSavepointResponse setSp(Savepoint sp) {
        this.sp = sp;
        return this;
    }
}
