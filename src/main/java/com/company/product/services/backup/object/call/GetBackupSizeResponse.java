/*
 * Wraps a list of BackupSizeInfo entries. The constructor and the setter both store the list
 * reference as given. The setter returns this so calls can be chained.
 */
package com.company.product.services.backup.object.call;

import com.company.product.services.backup.object.dto.BackupSizeInfo;

import java.util.List;

public class GetBackupSizeResponse {

    private List<BackupSizeInfo> backupSizeInfos;

    public List<BackupSizeInfo> getBackupSizeInfos() {
        return backupSizeInfos;
    }

    public GetBackupSizeResponse setBackupSizeInfos(List<BackupSizeInfo> backupSizeInfos) {
        this.backupSizeInfos = backupSizeInfos;
        return this;
    }

    public GetBackupSizeResponse(List<BackupSizeInfo> backupSizeInfos) {
        this.backupSizeInfos = backupSizeInfos;
    }
}
