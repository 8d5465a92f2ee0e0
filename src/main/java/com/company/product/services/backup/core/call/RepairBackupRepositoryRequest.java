/*
 * Immutable request to repair the br repository, with three booleans: overwriteRepositoryMetadata,
 * overwriteRecoveredBackupObject and deleteNonRecoverableObject. All four fields are final and set
 * once in the constructor, so changing a choice means building a new request.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RepairBackupRepositoryRequest extends AsyncSupportedRequest {

    private final BackupRepository br;
    private final boolean overwriteRepositoryMetadata;
    private final boolean overwriteRecoveredBackupObject;
    private final boolean deleteNonRecoverableObject;

    /**
     * Argument order matters because all three flags are plain booleans. For example, (br, true,
     * false, true) gives overwriteRepositoryMetadata=true, overwriteRecoveredBackupObject=false
     * and deleteNonRecoverableObject=true.
     */
    public RepairBackupRepositoryRequest(BackupRepository br, boolean overwriteRepositoryMetadata, boolean overwriteRecoveredBackupObject, boolean deleteNonRecoverableObject) {
        this.br = br;
        this.overwriteRepositoryMetadata = overwriteRepositoryMetadata;
        this.overwriteRecoveredBackupObject = overwriteRecoveredBackupObject;
        this.deleteNonRecoverableObject = deleteNonRecoverableObject;
    }

    public BackupRepository getBr() {
        return br;
    }

    public boolean isOverwriteRepositoryMetadata() {
        return overwriteRepositoryMetadata;
    }

    public boolean isOverwriteRecoveredBackupObject() {
        return overwriteRecoveredBackupObject;
    }

    public boolean isDeleteNonRecoverableObject() {
        return deleteNonRecoverableObject;
    }

    @Override
    public String toString() {
        // Lists the three flags one per line; br is left out of the text.
        return "RepairBackupRepositoryRequest{" +
                "\n overwriteRepositoryMetadata=" + overwriteRepositoryMetadata +
                ",\n overwriteRecoveredBackupObject=" + overwriteRecoveredBackupObject +
                ",\n deleteNonRecoverableObject=" + deleteNonRecoverableObject +
                '}';
    }
}
