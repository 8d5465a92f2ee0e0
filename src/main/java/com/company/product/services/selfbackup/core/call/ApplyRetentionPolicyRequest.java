/*
 * Request carrying the backup repositories that a retention policy is applied to. The list is
 * stored as passed, and toString prints it ahead of the superclass text.
 */
package com.company.product.services.selfbackup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

public class ApplyRetentionPolicyRequest extends AsyncSupportedRequest {

    private List<BackupRepository> targets;

    public ApplyRetentionPolicyRequest(List<BackupRepository> targets) {
        this.targets = targets;
    }

    public List<BackupRepository> getTargets() {
        return targets;
    }

    @Override
    public String toString() {
        return "ApplyRetentionPolicyRequest{\n" +
                "targets=" + targets +
                "} " + super.toString();
    }
}
