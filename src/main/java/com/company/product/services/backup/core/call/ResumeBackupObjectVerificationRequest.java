/*
 * A start-verification request for the given bo, distinguished from its parent only by its class.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;

public class ResumeBackupObjectVerificationRequest extends StartBackupObjectVerificationRequest {
    public ResumeBackupObjectVerificationRequest(BackupObject bo) {
        super(bo);
    }
}
