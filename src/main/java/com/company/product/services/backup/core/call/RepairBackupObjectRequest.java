/*
 * Immutable request to repair one backup object. The bo and the deleteNonRecoverableObject flag
 * are final and set only by the constructor.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RepairBackupObjectRequest extends AsyncSupportedRequest {

    private final BackupObject bo;
    private final boolean deleteNonRecoverableObject;

    public RepairBackupObjectRequest(BackupObject bo, boolean deleteNonRecoverableObject) {
        this.bo = bo;
        this.deleteNonRecoverableObject = deleteNonRecoverableObject;
    }

    public BackupObject getBo() {
        return bo;
    }

    public boolean isDeleteNonRecoverableObject() {
        return deleteNonRecoverableObject;
    }

    @Override
    public String toString() {
        // Builds multi-line text with one key=value pair per line inside braces. Only
        // deleteNonRecoverableObject is read from this instance, and bo does not appear in the
        // text.
        return "RepairBackupObjectRequest{" +
                "\n overwriteRepositoryMetadata=" + false +
                ",\n overwriteRecoveredBackupObject=" + true +
                ",\n deleteNonRecoverableObject=" + deleteNonRecoverableObject +
                '}';
    }
}
