/*
 * Names the bo whose verification is to stop. It is set by the constructor and may be replaced
 * through setBo, which returns this.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class StopBackupObjectVerificationRequest extends AsyncSupportedRequest {

    private BackupObject bo;

    public StopBackupObjectVerificationRequest(BackupObject bo) {
        this.bo = bo;
    }

    public BackupObject getBo() {
        return bo;
    }

    public StopBackupObjectVerificationRequest setBo(BackupObject bo) {
        this.bo = bo;
        return this;
    }
}
