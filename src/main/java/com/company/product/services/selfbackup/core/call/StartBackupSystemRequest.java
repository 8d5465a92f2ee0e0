/*
 * Request to start a system backup to a list of repositories, with a protection password that may
 * be null. The password is the only field with a setter, so it can be replaced after construction.
 */
package com.company.product.services.selfbackup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

public class StartBackupSystemRequest extends AsyncSupportedRequest {

    private List<BackupRepository> targets;
    private String protectionPassword;

    public StartBackupSystemRequest(List<BackupRepository> targets, @N String protectionPassword) {
        this.targets = targets;
        this.protectionPassword = protectionPassword;
    }

    public List<BackupRepository> getTargets() {
        return targets;
    }

    public String getProtectionPassword() {
        return protectionPassword;
    }

    public void setProtectionPassword(String protectionPassword) {
        this.protectionPassword = protectionPassword;
    }

    /**
     * Shows only whether a protection password is set, as encrypted=true or false, and never the
     * password itself.
     */
    @Override
    public String toString() {
        return "StartBackupSystemRequest{\n" +
                "targets=" + targets +
                ", encrypted=" + (protectionPassword != null) +
                "} " + super.toString();
    }
}
