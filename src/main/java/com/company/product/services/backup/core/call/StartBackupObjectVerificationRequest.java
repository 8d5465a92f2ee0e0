/*
 * Names the bo whose verification is to start. The constructor sets it, and setBo can replace it
 * later.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class StartBackupObjectVerificationRequest extends AsyncSupportedRequest {

    private BackupObject bo;

    public StartBackupObjectVerificationRequest(BackupObject bo) {
        this.bo = bo;
    }

    public BackupObject getBo() {
        return bo;
    }

    /**
     * Returns the declared type, so chaining on a ResumeBackupObjectVerificationRequest yields a
     * StartBackupObjectVerificationRequest reference.
     */
    public StartBackupObjectVerificationRequest setBo(BackupObject bo) {
        this.bo = bo;
        return this;
    }
}
