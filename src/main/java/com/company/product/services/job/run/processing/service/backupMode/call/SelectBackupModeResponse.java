/*
 * Result object that pairs whether a full backup was chosen with the full backup mode to use. It
 * has no setters, so both values stay as the constructor set them.
 */
package com.company.product.services.job.run.processing.service.backupMode.call;

import com.company.product.api.plugin.features.job.JobConstants;

public class SelectBackupModeResponse {

    private boolean fullBackup;
    /**
     * The constructor does not check this value, so it can be null; toString then prints it as
     * null.
     */
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;

    public SelectBackupModeResponse(boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode) {
        this.fullBackup = fullBackup;
        this.fullBackupMode = fullBackupMode;
    }

    public boolean isFullBackup() {
        return fullBackup;
    }

    public JobConstants.FULL_BACKUP_MODE getFullBackupMode() {
        return fullBackupMode;
    }

    @Override
    public String toString() {
        return "SelectBackupModeResponse{" +
                "fullBackup=" + fullBackup +
                ", fullBackupMode=" + fullBackupMode +
                '}';
    }
}
