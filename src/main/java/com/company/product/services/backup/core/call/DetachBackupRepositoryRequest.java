/*
 * Adds a detach reason to the attach request's repository and skip-locking fields, so a detach
 * call reuses the same target and locking flag.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.StateInfo;

public class DetachBackupRepositoryRequest extends AttachBackupRepositoryRequest {

    private StateInfo.DETACH_REASON detachReason;

    public StateInfo.DETACH_REASON getDetachReason() {
        return detachReason;
    }

    /**
     * Call this before the inherited setters, which return the parent type.
     */
    public DetachBackupRepositoryRequest setDetachReason(StateInfo.DETACH_REASON detachReason) {
        this.detachReason = detachReason;
        return this;
    }
}
