/*
 * Holds the br repository and a free-text reason for interrupting a space reclaim, both null until
 * their setters run. Each setter returns this, so calls can be chained.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class InterruptSpaceReclaimRequest extends AsyncSupportedRequest {

    private BackupRepository br;
    /**
     * Free text kept exactly as given, with no length or null check.
     */
    private String reason;

    public String getReason() {
        return reason;
    }

    public InterruptSpaceReclaimRequest setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public BackupRepository getBr() {
        return br;
    }

    public InterruptSpaceReclaimRequest setBr(BackupRepository br) {
        this.br = br;
        return this;
    }
}
