/*
 * Holds the Savepoint that results from an account backup object savepoint call. Its setter
 * returns this for chaining.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.savepoint.model.Savepoint;

public class AccountBackupObjectSavepointResponse {
    private Savepoint sp;

    public Savepoint getSp() {
        return sp;
    }

    public AccountBackupObjectSavepointResponse setSp(Savepoint sp) {
        this.sp = sp;
        return this;
    }
}
