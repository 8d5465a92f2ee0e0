/*
 * Pairs an existing BackupObject with a plugin savepoint as input to an operation that can run
 * asynchronously through AsyncSupportedRequest.
 */
package com.company.product.services.backup.core.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class AccountBackupObjectSavepointRequest extends AsyncSupportedRequest {

    private BackupObject bo;
    private AbstractPluginSavepoint sp;

    public BackupObject getBo() {
        return bo;
    }

    /**
     * Like setSp, this returns this, so both fields can be set in one chained expression.
     */
    public AccountBackupObjectSavepointRequest setBo(BackupObject bo) {
        this.bo = bo;
        return this;
    }

    public AbstractPluginSavepoint getSp() {
        return sp;
    }

    public AccountBackupObjectSavepointRequest setSp(AbstractPluginSavepoint sp) {
        this.sp = sp;
        return this;
    }
}
